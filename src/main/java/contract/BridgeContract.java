/*
 * Ties the web screen together. The Presenter receives each page call as a data string, turns it
 * into work through BridgeApi's Observables, and drives the View with the results. Handlers that
 * take a BridgeCallback can answer the page; the others act without a reply. All three parts
 * extend the update contracts, so every web screen also carries the update check. The static
 * builders pack a page's url, title, colors, function name and flags into extras for
 * CommWebActivity.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import com.draranex.train.bean.http.GetTokenResp;
import com.draranex.train.ui.CommWebActivity;

import org.json.JSONObject;

import bridge.BridgeCallback;
import io.reactivex.Observable;
import model.AppConfig;
import model.OcrResult;
import model.SessionInfo;
import model.StepResult;
import model.VerifyInfo;
import update.UpdateModel;
import update.UpdatePresenter;
import update.UpdateView;

/**
 * The web screen, its bridge presenter and model, and the intent that opens a page in it.
 */
public interface BridgeContract {

    interface View extends UpdateView<View, Presenter> {
        void finishPage();

        boolean canReturnResult();

        void pickImage(int type, int requestCode);

        void callWebFunctionWithData(String api, String data);

        void setThumbPic(String data);

        void openUrl(String url, boolean delayed);

        void finishWithResult(Intent intent);

        void applyTitleStyle();
    }

    /**
     * One method for each handler the page calls on the web screen.
     */
    interface Presenter extends UpdatePresenter<Presenter, View, BridgeApi> {
        void openBrowser(String data);

        void openWechatCustomerServiceChat(String data);

        void loginToThirdParty(String data);

        void downloadFile(String data, BridgeCallback callback);

        void getAppInfo(String data, BridgeCallback callback);

        void share(String data);

        void didLogin(String data, BridgeCallback callback);

        void checkUpdate();

        void autonymAli(String data, BridgeCallback callback);

        void callCamera(String data, BridgeCallback callback);

        void getAuth(String data, BridgeCallback callback);

        void pageJump(String data, BridgeCallback callback);

        void pageBack(String data, BridgeCallback callback);

        void setHeader(String data, BridgeCallback callback);

        void pageReload(String data);

        void getUserInfo(String data, BridgeCallback callback);

        /**
         * The only Presenter call that returns a result directly: it hands back the header
         * AppConfig instead of answering through a callback.
         */
        AppConfig getHeaderInfo();

        void handleRequestResult(int requestCode);

        void onWechatPayResult(String code);
    }

    /**
     * The model side. Most calls return an Observable for the presenter to subscribe to, while the
     * image-ready flags, getApiComplete, getSessionId and getAppConfig answer at once.
     */
    interface BridgeApi extends UpdateModel {
        Observable<AppConfig> loadConfig(String data);

        Observable<SessionInfo> loadSession(String data);

        Observable<String> uploadImage(String type);

        Observable<String> postStatus(String status, String code, String msg);

        /**
         * There is one readiness flag for each image slot: front, sign and back.
         */
        boolean isFrontImageReady();

        boolean isSignImageReady();

        boolean isBackImageReady();

        Observable<String> prepareImage(int type);

        Observable<VerifyInfo> parseVerify(String data);

        Observable<Boolean> login(String data);

        Observable<String> fetchUserInfo(String data);

        Observable<String> getAuthInfo(String data);

        Observable<GetTokenResp> fetchToken();

        /**
         * The wildcard fits step codes whose data differ in type, such as the OpenApp that
         * DataParser reads for step 805.
         */
        Observable<StepResult<?>> processStep(String data);

        Observable<OcrResult> parseReloadUrl(String data);

        Observable<String> postPayResult(String status, String code, String msg);

        Observable<String> getVersion(String data);

        Observable<JSONObject> requestApi(String data);

        Observable<String> submitVerify(String code, String msg, String authCode, String orderNo, String verifyId);

        String getApiComplete();

        String getSessionId();

        AppConfig getAppConfig();
    }

    /**
     * A shorthand that always passes showHeader as true.
     */
    static Intent buildWebIntent(Context context, String url, String title, String frontColor, String backColor,
                                 String funcName, int flag) {
        return buildWebIntent(context, url, title, frontColor, backColor, funcName, flag, true);
    }

    static Intent buildWebIntent(Context context, String url, String title, String frontColor, String backColor,
                                 String funcName, int flag, boolean showHeader) {
        // CommWebActivity can read these values only under these exact key strings, so a key
        // renamed here must also be renamed where it reads them.
        return new Intent(context, CommWebActivity.class)
                .putExtra("extra_key_url", url)
                .putExtra("extra_key_title", title)
                .putExtra("extra_key_front_color", frontColor)
                .putExtra("extra_key_back_color", backColor)
                .putExtra("extra_key_func_name", funcName)
                .putExtra("extra_key_flag", flag)
                .putExtra("extra_key_show_header", showHeader);
    }

    /**
     * Like buildWebIntent, with whether the page may hand a result back to its opener.
     */
    static Intent buildWebIntentFull(Context context, String url, String title, String frontColor, String backColor,
                                     String funcName, boolean canResult, int flag) {
        // Goes through the seven-argument builder, so showHeader is true here too. canResult comes
        // before flag, and because their types differ, a call that swaps them does not compile.
        return buildWebIntent(context, url, title, frontColor, backColor, funcName, flag)
                .putExtra("extra_key_can_result", canResult);
    }
}
