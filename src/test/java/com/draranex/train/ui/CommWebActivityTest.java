/*
 * Exercises the web screen through the same paths a device uses: BridgeContract intent extras, the
 * AndroidBridge JavaScript interface the page calls, back presses, lifecycle steps and download
 * callbacks. Page calls go in as Base64 JSON with a callback id. The screen's answers are read
 * from the shadow web view's last loaded URL and last evaluated JavaScript. Many handlers post
 * their work, so tests wait with Stand.await or idle the main looper before checking. For flows
 * that open a page for a result, results are passed between two screens with receiveResult.
 */
package com.draranex.train.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.draranex.train.R;
import com.draranex.train.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;

import account.AccountManager;
import contract.BridgeContract;
import util.Base64Codec;

/** The web screen, what the page asks of it, and the download notice. */
@RunWith(RobolectricTestRunner.class)
public class CommWebActivityTest {
    /**
     * The URL already holds a query, so anything the screen appends has to start with an
     * ampersand, as the restore test expects.
     */
    static final String URL = "https://app.example/p?a=1";
    /**
     * Text of the loading overlay, which state returns until the page reports that it has loaded.
     */
    static final String LOADING = "加载中…";

    @Before
    public void up() {
        Stand.server();
    }

    /**
     * Title 标题, red front colour and black background, with the flag bits chosen by each test.
     */
    static Intent web(int flag) {
        return BridgeContract.buildWebIntent(RuntimeEnvironment.getApplication(), URL, "标题", "#FF0000", "#000000", null, flag);
    }

    /**
     * The task root must be set before setup, because the screen is created and started inside
     * setup. What a back press does depends on this value.
     */
    static ActivityController<CommWebActivity> open(Intent i, boolean root) {
        ActivityController<CommWebActivity> c = Robolectric.buildActivity(CommWebActivity.class, i);
        shadowOf(c.get()).setIsTaskRoot(root);
        return c.setup();
    }

    static ShadowWebView wv(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.bridgeWebView_comm_web));
    }

    // The page's side: AndroidBridge.invoke(name, Base64 JSON, callback id).
    static void call(Activity a, String name, String json) throws Exception {
        // setAccessible is needed because the interface object's class need not be public. Since
        // the call goes through reflection, a handler that throws reaches the caller wrapped in
        // InvocationTargetException.
        Object js = wv(a).getJavascriptInterface("AndroidBridge");
        Method m = js.getClass().getMethod("invoke", String.class, String.class, String.class);
        m.setAccessible(true);
        m.invoke(js, name, Base64Codec.encode(json), "cb");
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span,
     * including delayed posts.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Robolectric logs every start in both of its lists; both are taken so they stay in step.
    static IntentForResult nextForResult(Activity a) {
        // Waits because a bridge handler may start the next screen only after a post.
        Stand.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        shadowOf(a).getNextStartedActivity();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static Intent next(Activity a) {
        return nextForResult(a).intent;
    }

    static TextView tv(Activity a, int id) {
        return a.findViewById(id);
    }

    static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    // The text of the visible state view over the web view, or "web" when none is shown.
    static String state(Activity a) {
        // Child 0 is the web view, and each later child is a state overlay whose last child holds
        // its text. For example, with the error overlay shown the result is that overlay's text.
        // With no overlay shown and the web view visible, the result is web. With nothing visible,
        // the result is empty.
        ViewGroup c = a.findViewById(R.id.frameLayout_comm_web_container);
        String s = "";
        for (int i = 1; i < c.getChildCount(); i++) {
            ViewGroup g = (ViewGroup) c.getChildAt(i);
            if (g.getVisibility() == View.VISIBLE) s += ((TextView) g.getChildAt(g.getChildCount() - 1)).getText();
        }
        return s.isEmpty() && c.getChildAt(0).getVisibility() == View.VISIBLE ? "web" : s;
    }

    static String step(String code, String url, boolean flag, String data) {
        // data is inserted without quotes, so callers pass either a JSON object literal or the
        // word null.
        return "{\"stepCode\":\"" + code + "\",\"url\":\"" + url + "\",\"title\":\"T\",\"flag\":" + flag + ",\"data\":" + data + "}";
    }

    @Test
    public void screenFollowsExtrasAndSwitchesStates() throws Exception {
        // At the task root with flag 0, the back button is hidden and the loading overlay covers
        // the page until the page calls webViewLoading. A later handlerError shows the error
        // overlay, and clicking it reloads once and shows loading again.
        CommWebActivity a = open(web(0), true).get();
        assertEquals("标题", tv(a, R.id.textView_title_bar_title).getText().toString());
        assertEquals(Color.RED, tv(a, R.id.textView_title_bar_title).getCurrentTextColor());
        assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.layout_title_bar).getBackground()).getColor());
        assertEquals(View.GONE, vis(a, R.id.textView_title_bar_left));
        assertEquals(URL, wv(a).getLastLoadedUrl());
        assertEquals(LOADING, state(a));
        call(a, "webViewLoading", "{}");
        assertEquals("web", state(a));
        call(a, "handlerError", "{}");
        assertEquals("网络异常，点击重试", state(a));
        a.findViewById(R.id.textView_sdk_network_error).performClick();
        assertEquals(1, wv(a).getReloadInvocations());
        assertEquals(LOADING, state(a));
    }

    @Test
    public void underConstructionOrOfflineLoadsNothing() {
        // The longer builder, with flag 4 and false, shows the under-construction view, hides the
        // title bar and loads no URL.
        Intent i = BridgeContract.buildWebIntent(RuntimeEnvironment.getApplication(), URL, "t", null, null, null, 4, false);
        CommWebActivity a = open(i, true).get();
        assertEquals("页面建设中，敬请期待", state(a));
        assertEquals(View.GONE, vis(a, R.id.layout_title_bar));
        assertNull(wv(a).getLastLoadedUrl());
        // With no active network, a freshly opened screen also loads nothing.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(wv(open(web(0), true).get()).getLastLoadedUrl());
    }

    @Test
    public void forceBackShowsWebAndRefreshFlagReloadsOnResume() {
        // With flags 1 and 2 together, the web view shows at once with the back button visible. A
        // pause followed by a resume adds exactly one reload.
        ActivityController<CommWebActivity> c = open(web(1 | 2), false);
        assertEquals("web", state(c.get()));
        assertEquals(View.VISIBLE, vis(c.get(), R.id.textView_title_bar_left));
        int reloads = wv(c.get()).getReloadInvocations();
        c.pause().resume();
        assertEquals(reloads + 1, wv(c.get()).getReloadInvocations());
    }

    @Test
    public void restoreAddsActiveFlag() {
        // Recreating runs the restore path, which loads the URL again with activeFlag=true
        // appended to its query.
        CommWebActivity a = open(web(0), true).recreate().get();
        assertEquals(URL + "&activeFlag=true", wv(a).getLastLoadedUrl());
    }

    @Test
    public void backAtRootSaysSoThenGoesHomeWithinTwoSeconds() throws Exception {
        // The first two presses are 2100 ms apart, longer than the two-second window, so each one
        // only shows the toast. The third follows the second at once and starts the home screen.
        CommWebActivity a = open(web(0), true).get();
        for (int i = 0; i < 2; i++) {
            // Cleared each round so that the latest toast can only come from this press.
            ShadowToast.reset();
            a.onBackPressed();
            assertEquals("再按一次退出示例应用", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(a).getNextStartedActivity());
            if (i == 0) Thread.sleep(2100); // the app times presses by the wall clock
        }
        a.onBackPressed();
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backElsewhereFinishesOrCallsPageActionAndSetHeaderRestyles() throws Exception {
        // When the screen is not the task root, the back button finishes it. resetIsFinishing lets
        // the test keep using the same screen afterwards.
        CommWebActivity a = open(web(0), false).get();
        a.findViewById(R.id.textView_title_bar_left).performClick();
        assertTrue(a.isFinishing());
        shadowOf(a).resetIsFinishing();
        // setHeader applies the title, colours and both buttons after a post, hence the wait on
        // the title text.
        call(a, "setHeader", "{\"title\":\"H\",\"frontColor\":\"#00FF00\",\"backgroundColor\":\"#FFFFFF\","
                + "\"leftButton\":{\"icon\":\"back_white\",\"text\":\"关闭\",\"action\":\"goBack\"},"
                + "\"rightButton\":{\"text\":\"分享\",\"action\":\"doShare\"}}");
        Stand.await(() -> "H".contentEquals(tv(a, R.id.textView_title_bar_title).getText()));
        assertEquals(Color.GREEN, tv(a, R.id.textView_title_bar_title).getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) a.findViewById(R.id.layout_title_bar).getBackground()).getColor());
        assertEquals("关闭", tv(a, R.id.textView_title_bar_left).getText().toString());
        assertEquals("分享", tv(a, R.id.textView_title_bar_right).getText().toString());
        assertEquals(View.VISIBLE, vis(a, R.id.textView_title_bar_right));
        assertEquals(View.GONE, vis(a, R.id.view_title_bar_divider));
        // Once the left button has an action, back no longer finishes the screen; it passes the
        // action name to the page's handle function. The right button does the same with its own
        // action.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(wv(a).getLastEvaluatedJavascript().contains("handle(\"goBack\""));
        a.findViewById(R.id.textView_title_bar_right).performClick();
        assertTrue(wv(a).getLastEvaluatedJavascript().contains("handle(\"doShare\""));
        // A header with no buttons hides both, and showDivider shows the divider again. So each
        // setHeader replaces the whole header rather than merging with the previous one.
        call(a, "setHeader", "{\"title\":\"G\",\"showDivider\":true}");
        Stand.await(() -> "G".contentEquals(tv(a, R.id.textView_title_bar_title).getText()));
        assertEquals(View.GONE, vis(a, R.id.textView_title_bar_left));
        assertEquals(View.GONE, vis(a, R.id.textView_title_bar_right));
        assertEquals(View.VISIBLE, vis(a, R.id.view_title_bar_divider));
    }

    @Test
    public void documentsGoToDownloadManagerOthersToBrowserAndNoticeToasts() {
        CommWebActivity a = open(web(0), true).get();
        DownloadListener l = wv(a).getDownloadListener();
        // doc, docx and apk files go to the download manager, while the pdf goes to a browser.
        String[] names = {"x.doc", "x.docx", "d/app.apk", "x.pdf"};
        for (String n : names) {
            l.onDownloadStart("https://f.example/" + n, "", "attachment;filename=" + n, "application/octet-stream", 1);
            if (n.equals(names[0])) { // one document queued, one notice when it completes
                a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // Idling lets the completion broadcast reach its receiver on the main looper
                // before the toasts are counted.
                idle(10);
                assertEquals(1, ShadowToast.shownToastCount());
                assertEquals("资料已下载至'下载'文件夹中", ShadowToast.getTextOfLatestToast());
            }
        }
        // A quoted file name after a space in the disposition header must still be read, giving a
        // fourth request for a docx.
        l.onDownloadStart("https://f.example/y", "", "attachment; filename=\"y.docx\"", "application/octet-stream", 1);
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE));
        // The requests are x.doc, x.docx, app.apk and y.docx, in that order. Documents get a
        // generated title made of a fixed prefix, digits and their extension, while the apk keeps
        // its own file name.
        assertEquals(4, dm.getRequestCount());
        assertTrue(shadowOf(dm.getRequest(3)).getTitle().toString().matches("培训_\\d+\\.docx"));
        assertTrue(shadowOf(dm.getRequest(0)).getTitle().toString().matches("培训_\\d+\\.doc"));
        assertTrue(shadowOf(dm.getRequest(1)).getTitle().toString().matches("培训_\\d+\\.docx"));
        assertEquals("app.apk", shadowOf(dm.getRequest(2)).getTitle().toString());
        // The pdf is the only name not queued and the only activity started: a VIEW intent on its
        // URL.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://f.example/x.pdf", browser.getDataString());
    }

    @Test
    public void pageJump800OpensWebPageAndFinishes() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // Code 800 with flag true opens another web screen with the url and extra_key_flag 2, then
        // finishes this one.
        call(a, "pageJump", step("800", "https://app.example/n", true, "null"));
        Intent i = next(a);
        assertEquals(CommWebActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("https://app.example/n", i.getStringExtra("extra_key_url"));
        assertEquals(2, i.getIntExtra("extra_key_flag", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageJump999ForResultAnd200InFreshTaskStoringUser() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // Code 200 stores the user given in data and restarts in a cleared new task with
        // extra_key_can_result false. It then finishes this screen.
        call(a, "pageJump", step("200", "https://app.example/h", true,
                "{\"userId\":\"u9\",\"name\":\"N\",\"phone\":\"138\",\"tmsi\":\"1\"}"));
        Intent i = next(a);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        assertFalse(i.getBooleanExtra("extra_key_can_result", true));
        assertTrue(a.isFinishing());
        assertEquals("u9", AccountManager.getInstance().getProfile().getUserId());
        // Code 999 with flag false opens a web screen for result with request code 257 and no
        // intent flags. The handler still runs on a screen that is already finishing.
        call(a, "pageJump", step("999", "https://app.example/c", false, "null"));
        IntentForResult r = nextForResult(a);
        assertEquals(257, r.requestCode);
        assertEquals(0, r.intent.getFlags());
    }

    @Test
    public void pageJump803FinishesEveryActivity() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        CommWebActivity b = open(web(0), false).get();
        // Code 803, sent from the second screen, finishes both screens.
        call(b, "pageJump", step("803", "", false, "null"));
        Stand.await(() -> a.isFinishing() && b.isFinishing());
    }

    @Test
    public void pageJump666ClearsSessionAndOpensPageForResult() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // Code 666 removes the saved user before opening the url for result under code 257.
        AccountManager.getInstance().saveUser(a, "u1", "n", "p", "1");
        call(a, "pageJump", step("666", "https://app.example/login", false, "null"));
        IntentForResult r = nextForResult(a);
        assertEquals(257, r.requestCode);
        assertEquals("https://app.example/login", r.intent.getStringExtra("extra_key_url"));
        assertNull(AccountManager.getInstance().getProfile());
    }

    @Test
    public void pageJump805OpensPartnerAppOrItsWebPage() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // Code 805 checks whether packageName is installed. If it is absent, webUrl is opened;
        // once the package is installed, appUrl is opened instead. Neither intent is bound to a
        // package.
        String s = step("805", "", false, "{\"packageName\":\"com.partner\",\"appUrl\":\"partner://in\",\"webUrl\":\"https://partner.example/\"}");
        call(a, "pageJump", s);
        Intent web = next(a);
        assertEquals("https://partner.example/", web.getDataString());
        assertNull(web.getPackage());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.partner";
        shadowOf(a.getPackageManager()).installPackage(p);
        call(a, "pageJump", s);
        Intent app = next(a);
        assertEquals("partner://in", app.getDataString());
        assertNull(app.getPackage());
    }

    @Test
    public void pageJumpAliplayerOpensPlayerForResult() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // ALIPLAYER opens the player for result with request code 111 and passes classId from
        // data.
        call(a, "pageJump", step("ALIPLAYER", "", false, "{\"classId\":\"c1\"}"));
        IntentForResult r = nextForResult(a);
        assertEquals(111, r.requestCode);
        assertEquals(AliplayerActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("c1", r.intent.getStringExtra("extra_key_class_id"));
    }

    @Test
    public void pageBackHandsUrlToOpener() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // b is built from the intent that a started with 999. pageBack finishes b with a result
        // carrying the url, and a loads that url after receiving the result and idling its looper.
        call(a, "pageJump", step("999", "https://app.example/c", false, "null"));
        IntentForResult r = nextForResult(a);
        CommWebActivity b = open(r.intent, false).get();
        call(b, "pageBack", "{\"url\":\"https://app.example/back\"}");
        Stand.await(b::isFinishing);
        shadowOf(a).receiveResult(r.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        idle(300);
        assertEquals("https://app.example/back", wv(a).getLastLoadedUrl());
    }

    @Test
    public void pageBackWithoutResultOpensUrl() throws Exception {
        // The full builder with false gives a screen whose pageBack sets no result intent. That
        // screen loads the url itself as it finishes.
        Intent i = BridgeContract.buildWebIntentFull(RuntimeEnvironment.getApplication(), URL, "t", null, null, null, false, 0);
        CommWebActivity b = open(i, false).get();
        call(b, "pageBack", "{\"url\":\"https://app.example/back\"}");
        Stand.await(b::isFinishing);
        idle(300);
        assertEquals("https://app.example/back", wv(b).getLastLoadedUrl());
        assertNull(shadowOf(b).getResultIntent());
    }

    @Test
    public void pageReloadOpenBrowserAndAppInfo() throws Exception {
        CommWebActivity a = open(web(0), true).get();
        // pageReload loads the new url. openBrowser starts a VIEW intent. getAppInfo answers
        // through onResult with the callback id from call and the Base64 JSON of the version.
        call(a, "pageReload", "{\"url\":\"https://app.example/r\"}");
        Stand.await(() -> "https://app.example/r".equals(wv(a).getLastLoadedUrl()));
        call(a, "openBrowser", "{\"url\":\"https://b.example/\"}");
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://b.example/", i.getDataString());
        call(a, "getAppInfo", "{}");
        String answer = "onResult(\"cb\", \"" + Base64Codec.encode("{\"version\":\"1.0.4\"}") + "\")";
        Stand.await(() -> String.valueOf(wv(a).getLastEvaluatedJavascript()).contains(answer));
    }
}
