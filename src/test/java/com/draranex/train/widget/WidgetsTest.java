/*
 * Measures, lays out and draws three custom views under Robolectric and checks their geometry:
 * IDCardBorderView's card window, dimming and hint for each photo mode, BannerImageView's height,
 * and whether InterceptRequestLayout passes a child's layout request up. Drawing goes onto a
 * 1080x1920 bitmap canvas whose Robolectric shadow records each call for the assertions.
 */
package com.draranex.train.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    static int exact(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * The cast assumes Robolectric's legacy graphics mode, where the canvas shadow keeps a history
     * of drawn rects and text and a text description of the calls.
     */
    static ShadowLegacyCanvas draw(View v) {
        Canvas c = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        v.draw(c);
        return (ShadowLegacyCanvas) shadowOf(c);
    }

    @Test
    public void cardGuideDrawsForModes1And2AndClearsForOthers() {
        for (int mode = 1; mode <= 2; mode++) {
            IDCardBorderView v = new IDCardBorderView(ctx);
            v.setTakePhotoMode(mode);
            v.measure(exact(1080), exact(1920));
            v.layout(0, 0, 1080, 1920);
            ShadowLegacyCanvas c = draw(v);
            // The view's fields are read directly, so they must stay visible to this package.
            RectF w = v.borderRect;
            assertTrue(c.getDescription().contains(mode == 1 ? "front_idcard" : "back_idcard"));
            RectF card = new RectF(0, 0, v.cardBitmap.getWidth(), v.cardBitmap.getHeight());
            // The card bitmap's bounds mapped through bitmapMatrix must equal borderRect, so the
            // image fills the window exactly.
            v.bitmapMatrix.mapRect(card);
            assertEquals(w.toShortString(), card.toShortString());
            // Equal margins on opposite sides show the window is centred on the 1080x1920 view.
            assertEquals(w.left, 1080 - w.right, 0.01);
            assertEquals(w.top, 1920 - w.bottom, 0.01);
            // The four dim rects cover everything but the card window, without overlap.
            double dimmed = 0;
            for (int i = 0; i < 4; i++) {
                ShadowLegacyCanvas.RectPaintHistoryEvent r = c.getDrawnRect(i);
                // RectF.intersects uses strict comparisons, so a dim rect that only shares an edge
                // with the window still passes.
                assertFalse(RectF.intersects(w, new RectF(r.left, r.top, r.right, r.bottom)));
                assertEquals(60, r.paint.getAlpha());
                dimmed += (r.right - r.left) * (r.bottom - r.top);
            }
            // For a 900x560 window, the four rects must total 2073600 - 504000 = 1569600 square
            // pixels, within 1.
            assertEquals(1080 * 1920 - w.width() * w.height(), dimmed, 1);
            assertEquals(v.hintText, c.getDrawnTextEvent(0).text);
            // The same view is switched to mode 3 and drawn on a fresh canvas, so the rect count
            // starts from zero.
            v.setTakePhotoMode(3);
            c = draw(v);
            assertNull(v.cardBitmap);
            assertEquals(0, c.getRectPaintHistoryCount());
            assertFalse(c.getDescription().contains("idcard"));
        }
    }

    @Test
    public void bannerIsHalfAsHighAsWide() {
        BannerImageView v = new BannerImageView(ctx);
        v.measure(exact(1081), exact(100));
        // Half of 1081 is 540 with the fraction dropped, and the exact height of 100 is
        // overridden.
        assertEquals(540, v.getMeasuredHeight());
    }

    @Test
    public void layoutRequestsStopWhileBlocked() {
        InterceptRequestLayout parent = new InterceptRequestLayout(ctx);
        View child = new View(ctx);
        parent.addView(child);
        parent.measure(exact(100), exact(100));
        parent.layout(0, 0, 100, 100);
        // Set only after measure and layout, so the parent starts with no pending request of its
        // own.
        parent.requestLayoutBlocked = true;
        child.requestLayout();
        assertFalse(parent.isLayoutRequested());
        parent.requestLayoutBlocked = false;
        child.requestLayout();
        assertTrue(parent.isLayoutRequested());
    }
}
