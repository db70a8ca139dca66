/*
 * Robolectric tests that drive the web screen's JavaScript bridge as a page would. Each call goes
 * through invoke on the "AndroidBridge" interface with a handler name, Base64 JSON and a callback
 * id. The answer is read back from the last script the WebView evaluated and decoded from Base64
 * into JSON. The tests cover login state and signatures, partner login and its authorisation
 * screen, Alipay authorisation and payment, WeChat payment and sharing.
 */
package com.draranex.train;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.draranex.frame.base.utils.CryptoUtils;
import com.draranex.train.bean.http.HttpBaseReq;
import com.draranex.train.ui.CommWebActivity;
import com.draranex.train.ui.ThirdLoginAuthActivity;
import com.draranex.train.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import account.AccountManager;
import contract.BridgeContract;
import security.AuthSigner;
import util.Base64Codec;

/** The page's account, partner login, Alipay and WeChat handlers of the web screen. */
@RunWith(RobolectricTestRunner.class)
public class IdentityPayBridgeTest {
    /**
     * A complete logged-in user as the page sends it; the tests below look for its userId and
     * phone in intents, answers and requests.
     */
    private static final String USER = "{\"userId\":\"u1001\",\"name\":\"页面\",\"phone\":\"13800138000\",\"tmsi\":\"1\"}";
    /**
     * A format string whose %s takes the callback id; its appid, wxa1, is what the WeChat tests
     * look for in the SDK log.
     */
    private static final String WECHAT_PAY = "{\"stepCode\":\"WECHAT_PAY\",\"callbackId\":\"%s\",\"data\":{\"appid\":\"wxa1\","
            + "\"partnerid\":\"p\",\"prepayid\":\"pp\",\"packageStr\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}";
    private final Application app = RuntimeEnvironment.getApplication();
    private CommWebActivity web;
    private WebView view;

    @Before
    public void setUp() {
        // Every test opens a new web screen after Stand.server(), and setup() carries it through
        // resume before the WebView is looked up.
        Stand.server();
        web = Robolectric.buildActivity(CommWebActivity.class, BridgeContract.buildWebIntent(app,
                "https://app.example/p", "t", "#000000", "#FFFFFF", null, 2)).setup().get();
        view = web.findViewById(R.id.bridgeWebView_comm_web);
    }

    /** The page's part: calls handler with Base64 JSON, then waits for what reaches the page under id. */
    private JSONObject page(String handler, String json, String id) throws Exception {
        // The object the screen registered on the WebView under the name the page uses.
        Object js = shadowOf(view).getJavascriptInterface("AndroidBridge");
        // Its class cannot be named here, so invoke is found by reflection and opened with
        // setAccessible.
        Method m = js.getClass().getMethod("invoke", String.class, String.class, String.class);
        m.setAccessible(true);
        // The argument is Base64 of the UTF-8 JSON, matching what Base64Codec gives the page.
        m.invoke(js, handler, Base64Codec.encode(json), id);
        // A null id means no answer is expected, and the call returns at once.
        return id == null ? null : answer(id);
    }

    private JSONObject answer(String id) throws Exception {
        // The id goes into the pattern as it is, so it must contain no regex metacharacters. For
        // id "u", a script holding ("u", "eyJ...") matches, and group 1 is the Base64 text.
        Pattern p = Pattern.compile("\\(\"" + id + "\", \"([^\"]*)\"");
        // A one-slot array lets the lambda hand back the matcher that found the answer.
        Matcher[] got = new Matcher[1];
        Stand.await(() -> {
            String s = shadowOf(view).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, and the wait ends once it holds an answer
            // for this id.
            return s != null && (got[0] = p.matcher(s)).find();
        });
        return new JSONObject(new String(Base64.decode(got[0].group(1), Base64.NO_WRAP), UTF_8));
    }

    private void installPartner() {
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.draranex.promote";
        // Registering a package under the partner's name in the shadow PackageManager makes the
        // bridge find the partner app installed.
        shadowOf(app.getPackageManager()).installPackage(partner);
    }

    private static boolean weChatLogged(String text) {
        // Searches Robolectric's captured logs for a line under a tag starting with MicroMsg; the
        // tests use it to see that a request reached the WeChat SDK.
        return ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("MicroMsg") && l.msg.contains(text));
    }

    private static void check(JSONObject o, String... keyValues) throws Exception {
        // Arguments come as key and expected value pairs, so an odd count runs past the array. The
        // key is the failure message, and getString fails the test when a key is missing.
        for (int i = 0; i < keyValues.length; i += 2) {
            assertEquals(keyValues[i], keyValues[i + 1], o.getString(keyValues[i]));
        }
    }

    @Test
    public void loginIsSeenByUserInfoAuthAndRequests() throws Exception {
        // A login carrying only a userId is refused with result 0; the full user is accepted with
        // result 1.
        check(page("didLogin", "{\"userId\":\"u1001\"}", "f"), "result", "0");
        check(page("didLogin", USER, "l"), "result", "1");
        // An empty userId from the page means the logged-in user is reported, with accountId equal
        // to userId.
        JSONObject info = page("getUserInfo", "{\"userId\":\"\"}", "u");
        check(info, "userId", "u1001", "accountId", "u1001", "phone", "13800138000", "isValid", "true");
        // The token must be the one AuthSigner makes from the returned timestamp with account type
        // "1", so the page can send both together.
        assertEquals(AuthSigner.generateToken(app, info.getLong("timestamp"), "1", "u1001"), info.getString("token"));
        String content = "{\"userId\":\"u1001\",\"body\":\"x\"}";
        // The value is AuthSigner.sign with type "2" over the digest of the exact JSON text the
        // page sent, so any change to that text changes the value.
        check(page("getAuth", content, "a"), "draranexAuth", AuthSigner.sign("u1001", "2", CryptoUtils.get().digest(content)));
        // A request built after the page's login carries the same user, and its token is derived
        // from the request's own timestamp.
        HttpBaseReq req = new HttpBaseReq(app);
        assertEquals("u1001", req.userId);
        assertEquals(AuthSigner.generateToken(app, Long.parseLong(req.timestamp), "1", "u1001"), req.token);
    }

    @Test
    public void userInfoIsEmptyWithoutLoginAndTakesThePagesOwnId() throws Exception {
        // With nobody logged in, the id and phone come back empty and isValid is false.
        check(page("getUserInfo", "{}", "n"), "userId", "", "phone", "", "isValid", "false");
        page("didLogin", USER, "l");
        // A page that names its own userId gets that id back even after a login, with no phone,
        // isValid false, and a token signed with account type "0".
        JSONObject own = page("getUserInfo", "{\"userId\":\"p9\"}", "p");
        check(own, "userId", "p9", "phone", "", "isValid", "false");
        assertEquals(AuthSigner.generateToken(app, own.getLong("timestamp"), "0", "p9"), own.getString("token"));
    }

    @Test
    public void partnerLoginOpensLinkOrPartnerAndAllowSignsIn() throws Exception {
        // With nobody logged in and no partner installed, the given url is opened in a plain
        // ACTION_VIEW intent.
        page("loginToMingYuan", "{\"url\":\"https://promote.example/\"}", null);
        Intent link = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://promote.example/", link.getDataString());

        page("didLogin", USER, "l");
        installPartner();
        page("loginToMingYuan", "{}", null);
        // After login, with the partner installed, the partner intent does not start at once, so
        // the test waits for it.
        Stand.await(() -> shadowOf(web).peekNextStartedActivity() != null);
        Intent login = shadowOf(web).getNextStartedActivity();
        assertEquals("mingyuan://com.draranex.promote.login.fastable:8080", login.getDataString());
        assertEquals("u1001", login.getStringExtra("userId"));
        assertEquals("13800138000", login.getStringExtra("phone"));
        // The partner intent carries the logged-in user's id and phone and type "1" as extras.
        assertEquals("1", login.getStringExtra("type"));

        // The partner app opens the authorisation screen with the ids the server gave it.
        ThirdLoginAuthActivity auth = Robolectric.buildActivity(ThirdLoginAuthActivity.class,
                new Intent(app, ThirdLoginAuthActivity.class).putExtras(login)).setup().get();
        // The phone shows only its first three and last four digits.
        assertEquals("是否将手机号138****8000登录到示例应用",
                ((TextView) auth.findViewById(R.id.textView_desc)).getText().toString());
        auth.findViewById(R.id.textView_allow).performClick();
        // Allowing signs the user in with the profile from the server, then opens the web screen
        // again and finishes.
        Stand.await(auth::isFinishing);
        assertEquals("张三", AccountManager.getInstance().getProfile().getName());
        assertEquals(CommWebActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void partnerTokenRefusalIsToldToTheUser() throws Exception {
        // With user id u404, the partner login is refused before any intent starts.
        page("didLogin", USER.replace("u1001", "u404"), "l");
        installPartner();
        page("loginToMingYuan", "{}", null);
        Stand.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户不存在"));
        // The loading indicator is off again after the refusal, and nothing has been started.
        assertFalse(web.isLoading());
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void partnerLoginRefusalIsShownAndDenyCloses() throws Exception {
        ThirdLoginAuthActivity auth = Robolectric.buildActivity(ThirdLoginAuthActivity.class,
                new Intent(app, ThirdLoginAuthActivity.class).putExtra("userId", "u1001")
                        .putExtra("phone", "13800138000").putExtra("loginId", "unknown")).setup().get();
        auth.findViewById(R.id.textView_allow).performClick();
        Stand.await(() -> auth.messageDialog != null && auth.messageDialog.isShowing());
        // The refusal appears in the common message dialog, nobody is signed in, and the screen
        // stays open until deny is tapped.
        assertEquals("登录凭证无效或已过期", ((TextView) auth.messageDialog
                .findViewById(R.id.textView_dialog_common_message)).getText().toString());
        assertNull(AccountManager.getInstance().getProfile());
        assertFalse(auth.isFinishing());
        auth.findViewById(R.id.textView_deny).performClick();
        assertTrue(auth.isFinishing());
    }

    @Test
    public void autonymAliReportsTheAuthorisedAnswerToThePage() throws Exception {
        // AuthTask is set to answer the next authorisation with resultStatus 9000 and auth_code
        // AC1.
        AuthTask.setNextResult(Map.of("resultStatus", "9000", "result", "success=true&result_code=200&auth_code=AC1"));
        // The answer arrives under the apiComplete value, which is why that value is also the id
        // the test waits on.
        JSONObject r = page("autonymAli", "{\"sysOrderId\":\"o1\",\"type\":\"1\",\"apiComplete\":\"done1\"}", "done1");
        // Success gives code 1 with the auth code and the page's order number, and a verifyId
        // starting with "v".
        check(r, "code", "1", "msg", "支付宝授权成功", "authCode", "AC1", "orderNo", "o1");
        assertTrue(r.getString("verifyId").startsWith("v"));
    }

    @Test
    public void autonymAliReportsCancelFailureAndServerError() throws Exception {
        // resultStatus 6001 gives code 3, cancelled, and the order number is still reported.
        AuthTask.setNextResult(Map.of("resultStatus", "6001", "result", ""));
        check(page("autonymAli", "{\"sysOrderId\":\"o2\",\"type\":\"2\",\"apiComplete\":\"c\"}", "c"),
                "code", "3", "msg", "用户取消支付宝授权", "orderNo", "o2");
        // With no result queued for this call, it counts as a failure: code 2 with an empty auth
        // code.
        check(page("autonymAli", "{\"sysOrderId\":\"o3\",\"type\":\"1\",\"apiComplete\":\"f\"}", "f"),
                "code", "2", "msg", "支付宝授权失败", "authCode", "");
        // An empty sysOrderId also gives code 2, but with the request-failure message instead of
        // the authorisation one.
        check(page("autonymAli", "{\"sysOrderId\":\"\",\"type\":\"1\",\"apiComplete\":\"e\"}", "e"),
                "code", "2", "msg", "请求支付宝授权失败");
    }

    @Test
    public void aliPayAnswersReachThePagesCallback() throws Exception {
        String pay = "{\"stepCode\":\"ALI_PAY\",\"callbackId\":\"%s\",\"data\":{\"sign\":\"s\"}}";
        // With no pay result queued, the page gets status 2 and code 4000. The answer reaches the
        // callbackId from the JSON, which the test passes as the id too.
        check(page("pageJump", String.format(pay, "ap1"), "ap1"), "status", "2", "code", "4000", "msg", "支付失败");
        PayTask.setNextResult(Map.of("resultStatus", "9000"));
        // resultStatus 9000 gives status 1, and 6001 below gives status 3, cancelled.
        check(page("pageJump", String.format(pay, "ap2"), "ap2"), "status", "1", "msg", "支付成功");
        PayTask.setNextResult(Map.of("resultStatus", "6001"));
        check(page("pageJump", String.format(pay, "ap3"), "ap3"), "status", "3", "msg", "取消支付宝支付");
    }

    @Test
    public void weChatPayGoesToTheSdkAndItsResultReachesThePage() throws Exception {
        // The id is null because the answer only comes once WeChat returns; answer("wx1") picks it
        // up later.
        page("pageJump", String.format(WECHAT_PAY, "wx1"), null);
        Stand.await(() -> weChatLogged("sendReq"));
        // The appid from the page's data is what the SDK request used.
        assertTrue(weChatLogged("appId = wxa1"));
        // A result code of "-2" in the activity result reaches the page as status -2, with empty
        // code and msg.
        shadowOf(web).callOnActivityResult(1, 1, new Intent().putExtra("wechat_pay_result_code", "-2"));
        check(answer("wx1"), "status", "-2", "code", "", "msg", "");
    }

    @Test
    public void weChatPayAnswerReachesThePageThroughTheEntryActivity() throws Exception {
        page("pageJump", String.format(WECHAT_PAY, "wx2"), null);
        Stand.await(() -> weChatLogged("sendReq"));
        // As WeChat sends it: the answer's bundle and the SDK's message fields with its own checksum.
        PayResp resp = new PayResp();
        // ERR_USER_CANCEL is -2 in the WeChat SDK, so the page should see status -2 as in the
        // previous test.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String content = "weixin://sendresp?appid=wxa1";
        Intent i = new Intent(app, WXPayEntryActivity.class).putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        // Only create() runs, so the entry activity hands the answer to the page and finishes
        // within onCreate.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, i).create().get();
        check(answer("wx2"), "status", "-2", "code", "", "msg", "");
        assertTrue(entry.isFinishing());
    }

    @Test
    public void shareGoesToWeChatAndMissingWeChatIsTold() throws Exception {
        // Sharing to the timeline reaches the SDK at once, so no wait is needed before the log
        // check.
        page("share", "{\"type\":\"wechat_timeline\",\"title\":\"\",\"text\":\"\",\"webpageUrl\":\"https://app.example/s\"}", null);
        assertTrue(weChatLogged("sendReq"));
        page("openWechatCustomerServiceChat", "{\"cropId\":\"c\",\"url\":\"https://work.example/kf\"}", null);
        // Opening the customer-service chat instead ends with a toast saying that WeChat is
        // missing or too old for this feature.
        assertEquals("未安装微信或当前微信版本不支持此功能", ShadowToast.getTextOfLatestToast());
    }
}
