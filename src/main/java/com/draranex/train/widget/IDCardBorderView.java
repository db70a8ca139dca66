/*
 * Draws an ID-card guide over a preview: a translucent mask around a card-shaped window, the card
 * outline scaled into that window, and a rotated focus hint. setTakePhotoMode picks the front or
 * back card image and decodes it. onSizeChanged derives the window rectangle and bitmap matrix
 * from the view size and the bitmap, and onDraw uses both. The bitmap is recycled on detach and on
 * mode change, and drawing and sizing check isRecycled first.
 */
package com.draranex.train.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.draranex.train.R;

import java.util.LinkedHashMap;
import java.util.Map;

import display.DensityUtil;

public final class IDCardBorderView extends AppCompatImageView {

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final String hintText = "手动点击屏幕可手动聚焦";

    public float borderInset;
    public RectF borderRect;
    public Bitmap cardBitmap;
    /**
     * True when cardBitmap was decoded by setTakePhotoMode; onAttachedToWindow decodes again only
     * while this is false.
     */
    public boolean bitmapFromResource;

    public final Matrix bitmapMatrix = new Matrix();

    @DrawableRes
    public int takePhotoResId = -1;

    public IDCardBorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setAlpha(60) replaces the colour's own alpha, leaving the mask as mostly transparent
        // black.
        maskPaint.setColor(0xFE000000);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAlpha(60);
        // Horizontal gap between each side of the view and the card window.
        borderInset = DensityUtil.dp2px(context, 64f);
        textPaint.setColor(ContextCompat.getColor(context, R.color.orange));
        textPaint.setTextSize(DensityUtil.sp2px(context, 14F));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public IDCardBorderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IDCardBorderView(Context context) {
        this(context, null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Any earlier bitmap is recycled before being replaced, so its pixels are released.
        if (takePhotoResId != -1 && !bitmapFromResource) {
            if (cardBitmap != null && !cardBitmap.isRecycled()) {
                cardBitmap.recycle();
            }
            cardBitmap = BitmapFactory.decodeResource(getResources(), takePhotoResId);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The reference is kept after recycling; the isRecycled checks in onDraw and onSizeChanged
        // make them skip it.
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Relies on borderRect from onSizeChanged. The four strips are: left at full height, top,
        // right down to the card bottom, and bottom from the card's left edge. Together they cover
        // everything outside borderRect.
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            // 绘制半透明灰色背景，挖空中间卡片区域，露出预览背景
            canvas.drawRect(0, 0, borderRect.left, getHeight(), maskPaint);
            canvas.drawRect(borderInset, 0, borderRect.right, borderRect.top, maskPaint);
            canvas.drawRect(borderRect.right, 0, getWidth(), borderRect.bottom, maskPaint);
            canvas.drawRect(borderRect.left, borderRect.bottom, getWidth(), getHeight(), maskPaint);
            // 绘制居中对齐的证件卡片
            canvas.drawBitmap(cardBitmap, bitmapMatrix, bitmapPaint);
            canvas.save();
            // 旋转画布，竖向绘制提示文字
            canvas.rotate(90f);
            // With the canvas turned 90 degrees, x runs down the screen and y runs left, so this
            // baseline sits one text height in from the left edge, centred on the view's height.
            canvas.drawText(hintText, getHeight() / 2f, -textBounds.height(), textPaint);
            canvas.rotate(-90f);
            canvas.restore();
        }
    }

    /**
     * Filled in onSizeChanged with the hint's measured bounds; onDraw uses its height to offset
     * the rotated text.
     */
    public Rect textBounds = new Rect();

    @Override
    public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            float defaultWidth = w - borderInset * 2;
            float scale = defaultWidth / cardBitmap.getWidth();
            // Example: w=1080, inset 192, bitmap 348x220 and h=1920 give scale 696/348=2, scaled
            // height 440, insetTB=(1920-440)/2=740 and borderRect (192,740,888,1180).
            float insetTB = (h - cardBitmap.getHeight() * scale) / 2;
            // 剩余边框宽度，按比例缩放证件照，居中绘制
            borderRect = new RectF(borderInset, insetTB, w - borderInset, h - insetTB);
            // Scaling comes before translating, so the scaled bitmap's top-left corner lands on
            // the window's top-left corner.
            bitmapMatrix.reset();
            bitmapMatrix.postScale(scale, scale);
            bitmapMatrix.postTranslate(borderInset, insetTB);
        } else {
            borderRect = new RectF();
        }
        // Measured on every size change, with or without a bitmap.
        textPaint.getTextBounds(hintText, 0, hintText.length(), textBounds);
    }

    /**
     * Mode 1 selects the front image and 2 the back; any other value leaves no bitmap, so onDraw
     * adds nothing beyond the base image view.
     */
    public final void setTakePhotoMode(final int takePhotoMode) {
        takePhotoResId = -1;
        switch (takePhotoMode) {
            case 1:
                takePhotoResId = R.drawable.sdk2_photograph_front_idcard;
                break;
            case 2:
                takePhotoResId = R.drawable.sdk2_photograph_back_idcard;
                break;
        }
        if (cardBitmap != null && !cardBitmap.isRecycled()) {
            cardBitmap.recycle();
        }
        bitmapFromResource = false;
        cardBitmap = null;
        if (takePhotoResId != -1) {
            bitmapFromResource = true;
            cardBitmap = BitmapFactory.decodeResource(getResources(), takePhotoResId);
        }
        invalidate();
    }
}
