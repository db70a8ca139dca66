/*
 * Shows one photo file in a zoomable viewer and, depending on how it was launched, offers delete
 * or retake buttons whose choice goes back to the caller. initData reads the launch extras and
 * sets up the bottom buttons. It then sets the viewer's rotation from getExifRotation before
 * loading the image. onClick puts the chosen action and the same path into the result and
 * finishes. Views are looked up through a per-activity cache.
 */
package com.draranex.train.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.draranex.train.R;
import com.draranex.train.base.AbsBaseActivity;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import contract.ShowPhotoView;

import presenter.ShowPhotoPresenter;

import titlebar.TitleBar;

public final class ShowPhotoActivity extends AbsBaseActivity<ShowPhotoView, ShowPhotoPresenter> implements ShowPhotoView, View.OnClickListener {
    /**
     * Maps view ids to views already found, so repeated lookups skip findViewById; it is filled
     * lazily by findCachedViewById.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_show_photo;
    }

    // 按 id 查找控件并缓存
    public View findCachedViewById(int id) {
        View view = viewCache.get(id);
        // Misses are not cached, so an id absent from the layout is searched again on every call
        // and yields null each time.
        if (view == null) {
            view = findViewById(id);
            if (view != null) {
                viewCache.put(id, view);
            }
        }
        return view;
    }

    /**
     * Converts the image's EXIF orientation into the viewer's rotation constant. Any exception
     * while opening or reading EXIF falls back to the image bounds: a landscape file such as
     * 4000x3000 gets ORIENTATION_90, while a portrait or square one gets ORIENTATION_0.
     */
    public final int getExifRotation(String uriString, String filePath) {
        int orientation;
        try {
            // 尝试读取原图EXIF旋转信息
            ExifInterface exif = new ExifInterface(Uri.parse(uriString).getPath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            // 无EXIF时，通过宽高判断是否需要旋转
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the dimensions are decoded, so no pixel buffer is allocated for this check.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            if (options.outWidth > options.outHeight) {
                return SubsamplingScaleImageView.ORIENTATION_90;
            } else {
                return SubsamplingScaleImageView.ORIENTATION_0;
            }
        }
        // Only the three pure rotations are mapped; flipped, transposed or unknown values fall
        // through to ORIENTATION_0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return SubsamplingScaleImageView.ORIENTATION_90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return SubsamplingScaleImageView.ORIENTATION_180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return SubsamplingScaleImageView.ORIENTATION_270;
            default:
                return SubsamplingScaleImageView.ORIENTATION_0;
        }
    }

    @Override
    public void initTitleBar() {
        // Keeps the screen on while this window shows the photo.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        new TitleBar(this)
                .setLeftVisibility(View.VISIBLE)
                .setLeftIcon(R.drawable.selector_bg_title_white_back)
                .setLeftText(R.string.back)
                .setTitle(getString(R.string.show_photo))
                .setTitleColor(ContextCompat.getColor(this, R.color.textColorWhitePrimary))
                .setOnLeftClickListener(view -> finish())
                .setBackgroundColor(ContextCompat.getColor(this, R.color.black));
    }

    @Override
    public ShowPhotoPresenter createPresenter() {
        return new ShowPhotoPresenter();
    }

    @Override
    public void setupViews() {}

    @Override
    public void initData(Bundle savedInstanceState) {
        // extra_type picks the button set: 0 hides the bottom bar, 1 shows only delete, and any
        // other value, including -1 when the extra is absent, shows the bar with both buttons
        // hidden.
        switch (getIntent().getIntExtra("extra_type", -1)) {
            case 0:
                ((FrameLayout) findCachedViewById(R.id.frameLayout_show_photo_bottom_container)).setVisibility(View.GONE);
                break;
            case 1:
                ((FrameLayout) findCachedViewById(R.id.frameLayout_show_photo_bottom_container)).setVisibility(View.VISIBLE);
                ((TextView) findCachedViewById(R.id.textView_show_photo_take_again)).setVisibility(View.GONE);
                ((TextView) findCachedViewById(R.id.textView_show_photo_delete)).setVisibility(View.VISIBLE);
                break;
            default:
                ((FrameLayout) findCachedViewById(R.id.frameLayout_show_photo_bottom_container)).setVisibility(View.VISIBLE);
                ((TextView) findCachedViewById(R.id.textView_show_photo_take_again)).setVisibility(View.GONE);
                ((TextView) findCachedViewById(R.id.textView_show_photo_delete)).setVisibility(View.GONE);
                break;
        }
        ((TextView) findCachedViewById(R.id.textView_show_photo_delete)).setOnClickListener(this);
        ((TextView) findCachedViewById(R.id.textView_show_photo_take_again)).setOnClickListener(this);
        // Without a path the viewer stays empty, although the buttons and listeners are already
        // set up.
        String filePath = getIntent().getStringExtra("extra_path");
        if (filePath == null) {
            return;
        }
        // The same file feeds both the rotation check and the image source, and orientation is
        // applied before setImage is called.
        Uri uri = Uri.fromFile(new File(filePath));
        ((SubsamplingScaleImageView) findCachedViewById(R.id.subSamplingScaleImageView_show_photo_pic))
                .setOrientation(getExifRotation(uri.toString(), filePath));
        ((SubsamplingScaleImageView) findCachedViewById(R.id.subSamplingScaleImageView_show_photo_pic))
                .setImage(ImageSource.uri(uri));
    }

    @Override
    public int getStatusBarColor() {
        return Color.BLACK;
    }

    /**
     * Both buttons return RESULT_OK with the launch extra_path and extra_action 0 for delete or 1
     * for retake, then close; a click on any other view returns early without setting a result.
     */
    @Override
    public void onClick(View view) {
        int actionType;
        Intent resultIntent = new Intent();
        switch (view.getId()) {
            case R.id.textView_show_photo_delete:
                resultIntent.putExtra("extra_path", getIntent().getStringExtra("extra_path"));
                actionType = 0;
                break;
            case R.id.textView_show_photo_take_again:
                resultIntent.putExtra("extra_path", getIntent().getStringExtra("extra_path"));
                actionType = 1;
                break;
            default:
                return;
        }
        resultIntent.putExtra("extra_action", actionType);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}
