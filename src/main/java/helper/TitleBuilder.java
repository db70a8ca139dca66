/*
 * The constructor finds the five bar views once, and each setter changes one of them and returns
 * this. A view the layout lacks is null, and every setter skips it instead of throwing. Screens
 * without the bar, the right item or the divider can therefore make the same calls.
 */
package helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.draranex.train.R;

/**
 * Drives the title bar (layout_title_bar) included in an activity's layout: back text and icon on
 * the left, the title, an optional text or icon on the right, and the divider. Every setter returns
 * this builder, so calls can be chained. The state lives in the views, so a second builder for the
 * same activity sees what the first one set.
 */
public class TitleBuilder {
    private final View titleBar;
    private final TextView leftView;
    private final TextView titleView;
    private final TextView rightView;
    private final View dividerView;

    /**
     * Build it after setContentView. Built earlier, every lookup returns null and each setter
     * silently does nothing.
     */
    public TitleBuilder(Activity activity) {
        titleBar = activity.findViewById(R.id.layout_title_bar);
        leftView = activity.findViewById(R.id.textView_title_bar_left);
        titleView = activity.findViewById(R.id.textView_title_bar_title);
        rightView = activity.findViewById(R.id.textView_title_bar_right);
        dividerView = activity.findViewById(R.id.view_title_bar_divider);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE; GONE also gives up the bar's space in the layout.
     */
    public TitleBuilder setTitleBarVisibility(int visibility) {
        if (titleBar != null) titleBar.setVisibility(visibility);
        return this;
    }

    /**
     * color is an ARGB value, not a resource id; resolve a color resource first, for example with
     * ContextCompat.getColor.
     */
    public TitleBuilder setBackgroundColor(int color) {
        if (titleBar != null) titleBar.setBackgroundColor(color);
        return this;
    }

    public TitleBuilder setDividerVisibility(int visibility) {
        if (dividerView != null) dividerView.setVisibility(visibility);
        return this;
    }

    public TitleBuilder setTitle(String title) {
        if (titleView != null) titleView.setText(title);
        return this;
    }

    public TitleBuilder setTitleColor(int color) {
        if (titleView != null) titleView.setTextColor(color);
        return this;
    }

    public TitleBuilder setLeftVisibility(int visibility) {
        if (leftView != null) leftView.setVisibility(visibility);
        return this;
    }

    public TitleBuilder setLeftText(String text) {
        if (leftView != null) leftView.setText(text);
        return this;
    }

    /**
     * Here the int is a string resource id, unlike the color setters, where the int is the color
     * itself.
     */
    public TitleBuilder setLeftTextRes(@StringRes int resId) {
        if (leftView != null) leftView.setText(resId);
        return this;
    }

    public TitleBuilder setLeftTextColor(int color) {
        if (leftView != null) leftView.setTextColor(color);
        return this;
    }

    // The back icon sits on the left of the back text; 0 removes it.
    public TitleBuilder setLeftDrawableRes(@DrawableRes int resId) {
        // This call sets all four sides, so the zeros for the other sides also clear any top,
        // right or bottom icon.
        if (leftView != null) leftView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        return this;
    }

    public TitleBuilder setLeftDrawable(Drawable drawable) {
        // The drawable keeps its intrinsic size, and null clears the left icon.
        if (leftView != null) leftView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        return this;
    }

    /**
     * The whole left view, text and icon alike, is the click target; null drops the listener.
     */
    public TitleBuilder setLeftClickListener(View.OnClickListener listener) {
        if (leftView != null) leftView.setOnClickListener(listener);
        return this;
    }

    public TitleBuilder setRightVisibility(int visibility) {
        if (rightView != null) rightView.setVisibility(visibility);
        return this;
    }

    public TitleBuilder setRightText(String text) {
        if (rightView != null) rightView.setText(text);
        return this;
    }

    public TitleBuilder setRightTextColor(int color) {
        if (rightView != null) rightView.setTextColor(color);
        return this;
    }

    // The right icon sits on the right of the right text; null removes it.
    public TitleBuilder setRightDrawable(Drawable drawable) {
        // As on the left, all four sides are set, so any left, top or bottom icon on this view is
        // cleared.
        if (rightView != null) rightView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        return this;
    }

    public TitleBuilder setRightClickListener(View.OnClickListener listener) {
        if (rightView != null) rightView.setOnClickListener(listener);
        return this;
    }
}
