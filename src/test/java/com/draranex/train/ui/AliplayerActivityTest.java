/*
 * Drives the video player screen under Robolectric against the shared Stand test server. Each test
 * opens the screen for a class id through PageRouter and waits for the player to exist. It then
 * acts through views, listener callbacks and lifecycle steps. The server records every play report
 * tagged with the screen's playUid, and the tests read these back. Private player fields are
 * reached by reflection so the tests can inspect the source and fire listeners directly.
 */
package com.draranex.train.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.SeekBar;

import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.source.VidAuth;
import com.draranex.train.R;
import com.draranex.train.Stand;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import account.AccountManager;
import router.PageRouter;

@RunWith(RobolectricTestRunner.class)
public class AliplayerActivityTest {
    /**
     * Kept in a field so a test can still drive the lifecycle after open returns, such as
     * configuration changes or pause, stop and destroy.
     */
    private ActivityController<AliplayerActivity> ctl;

    /**
     * The server is started before the screen is built, because the screen asks it for the class.
     * The player is created later, so this waits until the player field is set.
     */
    private AliplayerActivity open(String classId) {
        Stand.server();
        ctl = Robolectric.buildActivity(AliplayerActivity.class,
                PageRouter.intentFor(RuntimeEnvironment.getApplication(), classId)).setup();
        AliplayerActivity a = ctl.get();
        Stand.await(() -> a.player != null);
        return a;
    }

    /**
     * getDeclaredField searches only the player's own class, not its superclasses. It throws
     * NoSuchFieldException when the field is declared anywhere else.
     */
    private static Object stand(Object player, String field) throws Exception {
        java.lang.reflect.Field f = player.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(player);
    }

    /**
     * Keeps only this screen's reports, by playUid, and sorts their types, so the check does not
     * depend on the order in which the reports reach the server.
     */
    private static List<Integer> events(AliplayerActivity a) {
        return Stand.server().videoEvents().stream().filter(e -> e.playUid().equals(a.playUid))
                .map(e -> e.eventType()).sorted().toList();
    }

    /**
     * Copies the current configuration and changes only its orientation, so configurationChange
     * behaves like turning the device.
     */
    private static Configuration turned(int orientation) {
        Configuration c = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        c.orientation = orientation;
        return c;
    }

    @Test
    public void playsServersVideoAndReportsEachEvent() throws Exception {
        // The duration 600 becomes a bar maximum of 600000 and the 12 a start position of 12000,
        // so both are given in seconds and shown in milliseconds.
        Stand.server().addVideoClass("t68v", "T", 600, 0, 12);
        AliplayerActivity a = open("t68v");
        VidAuth src = (VidAuth) stand(a.player, "source");
        assertEquals("vid-t68v", src.getVid());
        assertEquals("auth-t68v", src.getPlayAuth());
        assertEquals(Stand.server().baseUrl() + "files/cover-t68v.jpg", src.getCoverPath());
        assertEquals(IPlayer.started, a.player.getState());
        assertEquals(12000, a.player.getCurrentPosition());
        SeekBar bar = a.findViewById(R.id.seek_bar_player);
        assertEquals(600000, bar.getMax());
        assertEquals(View.GONE, a.findViewById(R.id.text_view_try_play).getVisibility());
        // Advances the player 3000 ms, then presses play, seeks to 60000 ms and presses play
        // again. Each step produces its own report.
        a.player.advance(3000);
        a.findViewById(R.id.play_image_button).performClick();
        bar.setProgress(60000);
        a.onStopTrackingTouch(bar);
        a.findViewById(R.id.play_image_button).performClick();
        // In landscape, the first back press only asks for portrait and keeps the screen open. The
        // next back press, made in portrait, finishes the screen with RESULT_OK.
        ctl.configurationChange(turned(Configuration.ORIENTATION_LANDSCAPE));
        a.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertFalse(a.isFinishing());
        ctl.configurationChange(turned(Configuration.ORIENTATION_PORTRAIT));
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // Reports reach the server asynchronously, so the test waits for all six before it
        // compares the sorted types.
        Stand.await(() -> events(a).size() == 6);
        assertEquals(List.of(1, 1, 2, 2, 4, 6), events(a));
        // The 60 here equals the 60000 ms bar progress divided by 1000.
        assertEquals(List.of(0L, 60L), Stand.server().videoEvents().stream()
                .filter(e -> e.playUid().equals(a.playUid) && e.eventType() == 1).map(e -> e.position()).sorted().toList());
        ctl.pause().stop().destroy();
        assertEquals(IPlayer.idle, a.player.getState());
    }

    @Test
    public void seekBeforeTheVideoLoadsDoesNothing() {
        // The class id none yields no video, so the player is never created. A seek at that point
        // must not throw, and the player field is still null after destroy.
        Stand.server();
        ctl = Robolectric.buildActivity(AliplayerActivity.class,
                PageRouter.intentFor(RuntimeEnvironment.getApplication(), "none")).setup();
        AliplayerActivity a = ctl.get();
        a.onStopTrackingTouch(a.findViewById(R.id.seek_bar_player));
        ctl.pause().stop().destroy();
        assertNull(a.player);
    }

    @Test
    public void trialLimitsBarAndButtonAsksForLoginUnlessEnrolled() {
        // Class c2 plays as a trial: the trial text is shown and the bar stops at 30000 ms.
        AliplayerActivity a = open("c2");
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_view_try_play).getVisibility());
        assertEquals(30000, ((SeekBar) a.findViewById(R.id.seek_bar_player)).getMax());
        View button = a.findViewById(R.id.text_view_try_play);
        // With no saved user, and then with a user whose tmsi is 0, the trial text opens the login
        // page and the screen stays open.
        for (String tmsi : new String[] {null, "0"}) {
            if (tmsi != null) {
                AccountManager.getInstance(a).saveUser(a, "u1001", "张三", "13800138000", tmsi);
            }
            button.performClick();
            assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("extra_key_url").endsWith("login.html"));
            assertFalse(a.isFinishing());
        }
        // Once the saved tmsi is 1, the same click finishes the screen with RESULT_OK instead of
        // asking for a login.
        AccountManager.getInstance(a).saveUser(a, "u1001", "张三", "13800138000", "1");
        button.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void playerErrorSaysSoAndNextSeekReloads() throws Exception {
        // The error listener shows its message as a toast, stops the player and sets needsReload.
        // The next seek clears the flag and starts playback again.
        AliplayerActivity a = open("c1");
        ((IPlayer.OnErrorListener) stand(a.player, "onErrorListener")).onError(new ErrorInfo(4004, "网络错误"));
        assertEquals("网络错误", ShadowToast.getTextOfLatestToast());
        assertTrue(a.needsReload);
        assertEquals(IPlayer.stopped, a.player.getState());
        a.onStopTrackingTouch(a.findViewById(R.id.seek_bar_player));
        assertEquals(IPlayer.started, a.player.getState());
        assertFalse(a.needsReload);
    }
}
