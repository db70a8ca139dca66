/*
 * Image view whose height is forced to half its width by rewriting the height spec during
 * measurement.
 */
package com.draranex.train.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class BannerImageView extends AppCompatImageView {
    public BannerImageView(Context context) {
        super(context);
    }

    // 高度固定为宽度的一半
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec passes through unchanged; a 1081px width gives 540.5, truncated to a
        // 540px EXACTLY height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / 2f), MeasureSpec.EXACTLY));
    }
}
