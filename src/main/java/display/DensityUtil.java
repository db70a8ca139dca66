/*
 * Both methods use TypedValue.applyDimension with the display metrics: dp scales by density, and
 * sp also by the font scale. For example, 16dp at density 2.0 gives 32.0px, unrounded.
 */
package display;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dp and sp values to pixels for the context's display.
 */
public final class DensityUtil {

    private DensityUtil() {
    }

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float sp2px(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }
}
