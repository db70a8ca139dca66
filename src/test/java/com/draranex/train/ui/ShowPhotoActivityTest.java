/*
 * Launches ShowPhotoActivity under Robolectric with a photo path and a type in the intent, checks
 * which bottom controls are visible, then clicks one and reads the result the activity set. Type 1
 * shows delete and hides take-again, type 0 hides the whole bottom bar, and type 2 shows the bar
 * with both buttons hidden. Delete answers action 0 and take-again answers action 1, each with the
 * same path.
 */
package com.draranex.train.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.draranex.train.R;
import com.draranex.train.Stand;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowPhotoActivityTest {

    /**
     * setup() runs create, start and resume, so every check sees a fully started activity; each
     * call builds a new instance.
     */
    private static ShowPhotoActivity open(String path, int type) {
        Stand.server();
        return Robolectric.buildActivity(ShowPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShowPhotoActivity.class).putExtra("extra_path", path).putExtra("extra_type", type)).setup().get();
    }

    /**
     * A view id missing from the layout would throw NullPointerException here rather than fail an
     * assertion.
     */
    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void showsTurnedPhotoAndDeleteReturnsPath() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.jpg");
        // BufferedImage type 1 is TYPE_INT_RGB; the 20x40 image gives a real JPEG file that
        // ExifInterface can tag.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(20, 40, 1), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        // EXIF orientation 6 means rotate 90 degrees clockwise, which the image view must report
        // as 90.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        ShowPhotoActivity a = open(f.getPath(), 1);
        assertEquals(90, ((SubsamplingScaleImageView) a.findViewById(R.id.subSamplingScaleImageView_show_photo_pic)).getOrientation());
        assertEquals(View.VISIBLE, shown(a, R.id.textView_show_photo_delete));
        assertEquals(View.GONE, shown(a, R.id.textView_show_photo_take_again));
        a.findViewById(R.id.textView_show_photo_delete).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(f.getPath(), shadowOf(a).getResultIntent().getStringExtra("extra_path"));
        // The default of -1 tells a missing extra apart from the 0 that the delete click returns.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("extra_action", -1));
    }

    @Test
    public void otherTypesHideButtonsAndTakeAgainReturnsAction1() {
        // The path need not exist, since types 0 and 2 are checked only for visibility and for the
        // path handed back.
        ShowPhotoActivity a = open("/none/p.jpg", 0);
        assertEquals(View.GONE, shown(a, R.id.frameLayout_show_photo_bottom_container));
        a = open("/none/p.jpg", 2);
        assertEquals(View.VISIBLE, shown(a, R.id.frameLayout_show_photo_bottom_container));
        assertEquals(View.GONE, shown(a, R.id.textView_show_photo_delete));
        assertEquals(View.GONE, shown(a, R.id.textView_show_photo_take_again));
        // performClick calls the listener even on a GONE view, so the take-again result can still
        // be reached for type 2.
        a.findViewById(R.id.textView_show_photo_take_again).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("/none/p.jpg", shadowOf(a).getResultIntent().getStringExtra("extra_path"));
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("extra_action", -1));
    }
}
