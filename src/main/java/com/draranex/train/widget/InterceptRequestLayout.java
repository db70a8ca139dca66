/*
 * Frame layout whose layout requests can be switched off through requestLayoutBlocked.
 */
package com.draranex.train.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public class InterceptRequestLayout extends FrameLayout {
    public InterceptRequestLayout(@NonNull Context context) {
        super(context);
    }

    public boolean requestLayoutBlocked;

    @Override
    public void requestLayout() {
        // Requests made while blocked are dropped, not queued, including those that children pass
        // up through this parent; clearing the flag does not start a layout by itself.
        if (!requestLayoutBlocked) {
            super.requestLayout();
        }
    }
}
