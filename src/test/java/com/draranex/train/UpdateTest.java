/*
 * Exercises update checks against the shared ApiServer. It covers the page-triggered check through
 * the AndroidBridge JavaScript interface, the launcher's silent check, optional and mandatory
 * dialogs, APK download and install, install permission, the retired-version failure on any call,
 * and error-code dialogs. Each test sets server state, drives an activity and waits with
 * Stand.await for a dialog, toast or started intent. Server state outlives each test, so restore()
 * puts back a baseline with no newer package, and tests that set nothing see the app up to date.
 */
package com.draranex.train;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import com.draranex.train.ui.CommWebActivity;
import com.draranex.train.ui.LauncherActivity;


import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.net.ApiClient;
import contract.BridgeContract;
import errors.HandledException;
import errors.ServerException;
import errors.VersionUnavailableException;
import handler.ErrorHandler;
import io.reactivex.observers.TestObserver;
import locator.ServiceLocator;
import prefs.UpdatePrefs;
import store.PrivacyPrefs;
import stubs.server.ApiServer;
import util.Base64Codec;

/** Update check and install, on the web screen and the launcher. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private ApiServer server;
    private CommWebActivity web;

    @Before
    public void setUp() throws Exception {
        server = Stand.server();
        // Each test runs with a new data folder, so roots cached by an earlier test would point at
        // the wrong place.
        Stand.resetFileProvider();
    }

    @After
    public void restore() {
        // Baseline package "1.0.4", not mandatory; upToDateManualCheckToasts relies on this
        // meaning no update.
        server.setLatestPackage(2022120500, "1.0.4", "当前版本", false);
        server.setRetired(false);
        server.setApkAvailable(true);
    }

    // The web screen; its own silent check on start is not due (checked just now).
    private void web() {
        // Recording a check time of now makes the start-up check not due, so only the page's
        // explicit check reaches the server.
        UpdatePrefs.saveCheckTime(RuntimeEnvironment.getApplication(), System.currentTimeMillis());
        Intent i = BridgeContract.buildWebIntent(RuntimeEnvironment.getApplication(),
                "https://app.example/home", "培训", "#000000", "#FFFFFF", null, 0);
        web = Robolectric.buildActivity(CommWebActivity.class, i).setup().get();
    }

    // What the page does: AndroidBridge.invoke("checkUpdate", base64, id).
    private void pageCheckUpdate() throws Exception {
        WebView wv = web.findViewById(R.id.bridgeWebView_comm_web);
        // Gets the object registered under "AndroidBridge" and calls invoke by reflection, as page
        // JavaScript would.
        Object js = shadowOf(wv).getJavascriptInterface("AndroidBridge");
        Method m = js.getClass().getDeclaredMethod("invoke", String.class, String.class, String.class);
        m.setAccessible(true);
        // Arguments are the action name, a Base64-encoded JSON payload (an empty object) and a
        // callback id.
        m.invoke(js, "checkUpdate", Base64Codec.encode("{}"), "cb1");
    }

    /**
     * Null means the dialog was never created; isShowing tells a dismissed dialog apart.
     */
    private static boolean up(Dialog d) {
        return d != null && d.isShowing();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * test() subscribes at once; waiting for termination covers both success and error, so callers
     * can assert either.
     */
    private <T> TestObserver<T> await(io.reactivex.Observable<T> o) {
        TestObserver<T> t = o.test();
        Stand.await(() -> t.isTerminated());
        return t;
    }

    @Test
    public void pageCheckShowsOptionalDialogWithCancel() throws Exception {
        web();
        server.setLatestPackage(2022120600, "1.0.5", "新功能", false);
        pageCheckUpdate();
        // Loading is on as soon as the call is made, before any response, and off again once the
        // dialog is up.
        assertTrue(web.isLoading());
        Stand.await(() -> up(web.updateDialog));
        assertFalse(web.isLoading());
        assertEquals("版本：1.0.5", text(web.updateDialog, R.id.textView_dialog_update_version));
        assertEquals("新功能", text(web.updateDialog, R.id.textView_dialog_update_description));
        // An optional update has a visible cancel that dismisses the dialog.
        web.updateDialog.findViewById(R.id.textView_dialog_update_cancel).performClick();
        assertFalse(up(web.updateDialog));
    }

    @Test
    public void upToDateManualCheckToasts() throws Exception {
        web();
        pageCheckUpdate();
        // With the baseline package nothing is newer, so a manual check answers with a toast and
        // creates no dialog.
        Stand.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(web.isLoading());
        assertNull(web.updateDialog);
    }

    @Test
    public void launcherSilentCheckWhenDueOnly() throws Exception {
        server.setLatestPackage(2022120600, "1.0.5", "必须更新", true);
        // With no recorded check time the launcher checks without a loading indicator and shows
        // the mandatory dialog when the answer arrives.
        LauncherActivity first = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertFalse(first.isLoading());
        Stand.await(() -> up(first.forceUpdateDialog));
        // Checked just now: the next start asks nobody.
        LauncherActivity second = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The sleep, then a wait whose condition is already true, lets a late response arrive and
        // get one idle pass before asserting nothing appeared.
        Thread.sleep(500);
        Stand.await(() -> true);
        assertNull(second.forceUpdateDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launcherCancelOfOptionalUpdateGoesHome() throws Exception {
        // Agreeing beforehand keeps the privacy dialog away, so the update dialog is the one under
        // test.
        PrivacyPrefs.setAgreed(RuntimeEnvironment.getApplication(), true);
        server.setLatestPackage(2022120600, "1.0.5", "新功能", false);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Stand.await(() -> up(a.updateDialog));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // the home timer, dropped under the dialog
        // While the update dialog is up, the launcher starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.updateDialog.findViewById(R.id.textView_dialog_update_cancel).performClick();
        // peek leaves the intent queued so the next line can take it.
        Stand.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(CommWebActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("https://app.example/vst_training_h5/pages/home/index.html", home.getStringExtra("extra_key_url"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void mandatoryCannotBePassedFailedDownloadComesBackThenInstalls() throws Exception {
        web();
        // Install permission is granted, so confirm goes straight to download.
        shadowOf(web.getPackageManager()).setCanRequestPackageInstalls(true);
        server.setLatestPackage(2022120600, "1.0.5", "必须更新", true);
        server.setApkAvailable(false);
        pageCheckUpdate();
        Stand.await(() -> up(web.forceUpdateDialog));
        Dialog force = web.forceUpdateDialog;
        // A mandatory update hides cancel, and back press does not dismiss it.
        assertEquals(View.GONE, force.findViewById(R.id.textView_dialog_update_cancel).getVisibility());
        force.onBackPressed();
        assertTrue(force.isShowing());
        View confirm = force.findViewById(R.id.textView_dialog_update_confirm);
        confirm.performClick();
        // Confirm hides the dialog while downloading; after the failure toast it is shown again
        // and nothing is started.
        assertFalse(force.isShowing());
        Stand.await(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(force.isShowing());
        assertNull(shadowOf(web).getNextStartedActivity());
        // Tried again with the APK there: progress, then the installer, and the dialog stays.
        server.setApkAvailable(true);
        confirm.performClick();
        Stand.await(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent install = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Being in getShownDialogs proves a progress dialog was shown, and up() being false proves
        // it was closed by the time the installer started.
        assertTrue(ShadowDialog.getShownDialogs().contains(web.progressDialog));
        assertFalse(up(web.progressDialog));
        // The APK is saved in the cache directory as train-<version>.apk with every byte the
        // server served.
        assertEquals(server.apkBytes().length, new File(web.getCacheDir(), "train-1.0.5.apk").length());
        assertTrue(force.isShowing());
    }

    @Test
    public void confirmWithoutInstallPermissionOpensSettings() throws Exception {
        web();
        shadowOf(web.getPackageManager()).setCanRequestPackageInstalls(false);
        server.setLatestPackage(2022120600, "1.0.5", "新功能", false);
        pageCheckUpdate();
        Stand.await(() -> up(web.updateDialog));
        web.updateDialog.findViewById(R.id.textView_dialog_update_confirm).performClick();
        assertEquals("请允许安装未知来源应用", ShadowToast.getTextOfLatestToast());
        // The settings screen is started for a result with request code 1025, the update dialog
        // stays up and no installer is made.
        var started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started.intent.getAction());
        assertEquals(1025, started.requestCode);
        assertTrue(web.updateDialog.isShowing());
        assertNull(web.apkInstaller);
    }

    @Test
    public void code2000OnAnyCallShowsItsPackageAndFailsTheCall() throws Exception {
        web();
        server.setLatestPackage(2022120600, "1.0.5", "必须更新", true);
        // With retired set, any API call fails with VersionUnavailableException and the forced
        // dialog shows the server's latest package.
        server.setRetired(true);
        TestObserver<?> t = await(ApiClient.companion.getInstance().getVideo(web, "c1"));
        t.assertError(VersionUnavailableException.class);
        assertTrue(up(web.forceUpdateDialog));
        assertEquals("版本：1.0.5", text(web.forceUpdateDialog, R.id.textView_dialog_update_version));
        // Dismissed so the next call's failure can be seen to show the dialog again.
        web.forceUpdateDialog.dismiss();
        // A call without typed data as well.
        await(ApiClient.companion.getInstance().reportVideoEvent(web, "p1", 1, 0))
                .assertError(VersionUnavailableException.class);
        Stand.await(() -> up(web.forceUpdateDialog));
    }

    @Test
    public void errorCodesShowMessageDialog() throws Exception {
        web();
        ErrorHandler h = ServiceLocator.INSTANCE.getErrorHandler();
        // The ServiceLocator's error handler is this web screen's presenter, so calling it
        // directly acts on this activity.
        assertSame(web.getPresenter(), h);
        // 617/671/609/674 always (type 1: confirm only dismisses), called as ApiClient does.
        for (String code : new String[] {"617", "671", "609", "674"}) {
            // Each code must be handled, show its message in the common dialog, and after confirm
            // leave the dialog closed and the activity not finishing.
            assertTrue(h.handleError(code, "错误" + code, false));
            Stand.await(() -> up(web.messageDialog));
            assertEquals("错误" + code, text(web.messageDialog, R.id.textView_dialog_common_message));
            web.messageDialog.findViewById(R.id.textView_dialog_common_confirm).performClick();
            assertFalse(web.messageDialog.isShowing());
            assertFalse(web.isFinishing());
        }
        // Other codes from the server: not asked (getVideo) → the call fails, no dialog.
        await(ApiClient.companion.getInstance().getVideo(web, "none")).assertError(ServerException.class);
        assertFalse(web.messageDialog.isShowing());
        // Asked (signIn) → the dialog, and the call fails as handled.
        await(ApiClient.companion.getInstance().signIn(web, "u1001", "13800138000", "bad"))
                .assertError(HandledException.class);
        Stand.await(() -> up(web.messageDialog));
        assertEquals("登录凭证无效或已过期", text(web.messageDialog, R.id.textView_dialog_common_message));
    }
}
