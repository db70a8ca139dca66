/*
 * Checks the launcher screen's first-run privacy flow and its start-up routing. On a first launch
 * a privacy dialog shows. Agreeing saves consent, sets the crash reporting app id and opens the
 * home page after a wait counted from startTime; disagreeing exits the process. Once consent is
 * saved, the dialog is skipped, the home page opens and an alarm is set to relaunch the launcher.
 * A launcher that is not the task root forwards its idle extra to a new task or simply finishes.
 */
package com.draranex.train.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.draranex.train.R;
import com.draranex.train.Stand;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import store.PrivacyPrefs;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    static final String HOME = "https://app.example/vst_training_h5/pages/home/index.html";
    Application app;

    @Before
    public void setUp() {
        Stand.server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A root launcher runs the full setup. A non-root one runs only create, where the test expects
     * it to forward or finish.
     */
    LauncherActivity launch(Intent intent, boolean root) {
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class, intent);
        shadowOf(c.get()).setIsTaskRoot(root);
        return (root ? c.setup() : c.create()).get();
    }

    /**
     * Returns null for a dialog that has been dismissed, so agreeing or skipping both read as no
     * dialog.
     */
    static Dialog privacy() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static void idle(long ms) {
        // Negative waits are clamped to zero, because the real time already spent may exceed the
        // wait being asked for.
        ShadowLooper.idleMainLooper(Math.max(0, ms), TimeUnit.MILLISECONDS);
    }

    @Test
    public void agreeSavesConsentStartsCrashReportAndOpensHomeNoSoonerThan1500ms() {
        launch(null, true); // warms the classes so that less real time passes before the click
        LauncherActivity a = launch(null, true);
        // before and after bracket the click in real time, since the remaining delay is worked out
        // at some moment between them.
        long before = System.currentTimeMillis() - a.startTime;
        privacy().findViewById(R.id.textView_privacy_agree).performClick();
        long after = System.currentTimeMillis() - a.startTime;
        assertNull(privacy());
        assertTrue(PrivacyPrefs.isAgreed(app));
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
        // The wait counts from startTime on the real clock; the rest is posted on the looper.
        idle(1500 - after - 1);
        // Example: with before 200 and after 230, the posted delay lies between 1270 and 1300 ms.
        // Idling 1269 ms starts nothing, and the next 31 ms reach 1300, so home must have opened.
        assertTrue(after >= 1500 || shadowOf(a).getNextStartedActivity() == null);
        idle(after - before + 1);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(CommWebActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HOME, home.getStringExtra("extra_key_url"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void linkOpensPolicyInWebScreen() {
        LauncherActivity a = launch(null, true);
        TextView content = privacy().findViewById(R.id.textView_privacy_content);
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent policy = shadowOf(a).getNextStartedActivity();
        assertEquals(CommWebActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("https://app.example/TCP/PrivacyAgreement.html", policy.getStringExtra("extra_key_url"));
        assertEquals("隐私政策", policy.getStringExtra("extra_key_title"));
        assertNotNull(privacy());
        assertFalse(a.isFinishing());
    }

    @Test
    public void disagreeExits() {
        launch(null, true);
        Dialog d = privacy();
        int[] status = {-1};
        // The empty checkPermission lets every other check pass, including setting the security
        // manager back to null. checkExit records the code and throws, so System.exit cannot end
        // the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            d.findViewById(R.id.textView_privacy_disagree).performClick();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(null);
        }
        // Disagreeing exits with status 0 and saves no consent.
        assertEquals(0, status[0]);
        assertFalse(PrivacyPrefs.isAgreed(app));
    }

    @Test
    public void onceAgreedNoDialogHomeOpensAndIdleAlarmIsSet() {
        PrivacyPrefs.setAgreed(app, true);
        LauncherActivity a = launch(null, true);
        assertNull(privacy());
        idle(1500);
        assertEquals(HOME, shadowOf(a).getNextStartedActivity().getStringExtra("extra_key_url"));
        // The alarm's PendingIntent targets the launcher with extra_key_idle 0.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent entry = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(0, entry.getLongExtra("extra_key_idle", -1));
    }

    @Test
    public void notTaskRootForwardsIdleInNewTaskOrFinishes() {
        // Not the task root and carrying an idle extra of 3, so the launcher forwards that extra
        // to a new task and finishes.
        LauncherActivity a = launch(new Intent().putExtra("extra_key_idle", 3L), false);
        Intent fwd = shadowOf(a).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), fwd.getComponent().getClassName());
        assertEquals(3, fwd.getLongExtra("extra_key_idle", -1));
        assertTrue((fwd.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(a.isFinishing());
        // Without the extra, a non-root launcher finishes without starting anything and without
        // showing the dialog.
        LauncherActivity b = launch(null, false);
        assertNull(shadowOf(b).getNextStartedActivity());
        assertTrue(b.isFinishing());
        assertNull(privacy());
    }
}
