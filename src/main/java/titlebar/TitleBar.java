/*
 * Holds one TitleBuilder made for the activity and keeps no state of its own. Every setter
 * forwards to the matching builder call and returns this bar, so a screen can set up its title bar
 * in one chained expression.
 */
package titlebar;

import android.app.Activity;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import helper.TitleBuilder;

/**
 * Short form of TitleBuilder for the screens that only set up the back button, the title and the
 * colours of the title bar (layout_title_bar) once. Every setter returns this bar for chaining.
 */
public class TitleBar {
    private final TitleBuilder builder;

    /**
     * The builder is bound to this activity for the wrapper's whole life; a new bar is needed for
     * another activity.
     */
    public TitleBar(Activity activity) {
        builder = new TitleBuilder(activity);
    }

    /**
     * Takes a View visibility constant: VISIBLE, INVISIBLE or GONE.
     */
    public TitleBar setVisibility(int visibility) {
        builder.setTitleBarVisibility(visibility);
        return this;
    }

    public TitleBar setBackgroundColor(int color) {
        builder.setBackgroundColor(color);
        return this;
    }

    public TitleBar setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    /**
     * The colour of the bar's texts: the title and the back text beside it.
     */
    public TitleBar setTitleColor(int color) {
        // One colour is passed to both the title and the back text, so they cannot differ through
        // this wrapper.
        builder.setTitleColor(color).setLeftTextColor(color);
        return this;
    }

    public TitleBar setLeftVisibility(int visibility) {
        builder.setLeftVisibility(visibility);
        return this;
    }

    /**
     * Takes a drawable resource id, not a Drawable; the annotation lets lint catch a wrong
     * resource type.
     */
    public TitleBar setLeftIcon(@DrawableRes int resId) {
        builder.setLeftDrawableRes(resId);
        return this;
    }

    /**
     * Takes a string resource id; there is no overload for plain text.
     */
    public TitleBar setLeftText(@StringRes int resId) {
        builder.setLeftTextRes(resId);
        return this;
    }

    public TitleBar setOnLeftClickListener(View.OnClickListener listener) {
        builder.setLeftClickListener(listener);
        return this;
    }
}
