/*
 * Wraps the app's HTTP calls as RxJava observables over one shared OkHttp client and a Retrofit
 * instance built on first use. Each public call emits the JSON text of a request object on the io
 * scheduler. That text becomes a body signed over its digest and goes to a Retrofit service, which
 * returns the raw response string. Parse functions turn the string into an HttpResp and divert
 * code "2000" into a version-unavailable error. Check or extract functions then map codes other
 * than "200" to exceptions or to the registered error handler, and an interceptor copies each
 * signed body's signature into the Authorization header.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.draranex.frame.base.utils.CryptoUtils;
import com.draranex.train.api.EASService;
import com.draranex.train.api.OMCService;
import com.draranex.train.api.UMSService;
import com.draranex.train.bean.Packages;
import com.draranex.train.bean.http.AlipayVerifyReq;
import com.draranex.train.bean.http.CheckUpdateReq;
import com.draranex.train.bean.http.GetTokenResp;
import com.draranex.train.bean.http.GetVideoReq;
import com.draranex.train.bean.http.GetVideoResp;
import com.draranex.train.bean.http.HttpBaseReq;
import com.draranex.train.bean.http.HttpResp;
import com.draranex.train.bean.http.ReportVideoEventReq;
import com.draranex.train.bean.http.SignInResp;
import com.draranex.train.bean.http.SignInWithTokenReq;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import security.AuthSigner;

import model.UserProfile;
import account.AccountManager;
import prefs.UpdatePrefs;
import locator.ServiceLocator;
import handler.ErrorHandler;
import errors.EmptyDataException;
import errors.HandledException;
import errors.ResponseException;
import errors.ServerException;
import errors.UpdateNotNeededException;
import errors.VersionUnavailableException;
import update.UpdatePresenter;

/**
 * One instance is meant to be shared through companion.getInstance(), so calls reuse the same HTTP
 * client, Gson and cached Retrofit.
 */
public final class ApiClient {

    public static final class Companion {
        public Companion() {
        }

        /**
         * Creates the shared client on first use with double-checked locking; the volatile
         * instance field lets the unlocked first check see a fully built client.
         */
        public final ApiClient getInstance() {
            if (ApiClient.peekInstance() == null) {
                synchronized (ApiClient.class) {
                    // Checked again under the lock so two threads that both saw null create only
                    // one client.
                    if (ApiClient.peekInstance() == null) {
                        ApiClient.setInstance(new ApiClient());
                    }
                }
            }
            return ApiClient.peekInstance();
        }
    }

    /**
     * Request body that carries the already encoded JSON bytes along with the signature computed
     * over that JSON, so the header interceptor can read the signature from the body itself.
     */
    public static final class SignedRequestBody extends RequestBody {
        public final byte[] data;
        public final String sign;

        public SignedRequestBody(byte[] data, String sign) {
            super();
            this.data = data;
            this.sign = sign;
        }

        public final String getSign() {
            return this.sign;
        }

        @Override
        public long contentLength() {
            // Reports the exact byte count, letting OkHttp send a fixed Content-Length instead of
            // chunked encoding.
            return this.data.length;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("application/json");
        }

        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            byte[] bytes = this.data;
            // Writes the stored bytes unchanged; the signature was computed from the same text
            // before encoding.
            bufferedSink.write(bytes, 0, bytes.length);
        }
    }

    /**
     * Maps a raw response string to an Observable of HttpResp whose data is deserialized with the
     * given Type, for example TokenRespType for a token response.
     */
    public static final class ParseResponseFunc<S> implements Function<String, Observable<HttpResp<S>>> {
        public final Gson gson;
        public final Type type;

        public ParseResponseFunc(Gson gson, Type type) {
            this.gson = gson;
            this.type = type;
        }

        @Override
        public Observable<HttpResp<S>> apply(final String response) {
            // Parsing runs when the inner observable is subscribed inside the flatMap, so
            // exceptions thrown while parsing reach the subscriber as errors.
            return Observable.create(new ObservableOnSubscribe<HttpResp<S>>() {
                public final void subscribe(ObservableEmitter<HttpResp<S>> observableEmitter) {
                    ApiClient.ParseResponseFunc.parseResponse(response, ParseResponseFunc.this, observableEmitter);
                }
            });
        }

        /**
         * Three outcomes: an empty or null string ends in a plain error, a code of "2000" ends in
         * VersionUnavailableException, and any other code is emitted as a typed HttpResp for later
         * checks.
         */
        public static final void parseResponse(String response, ParseResponseFunc func, ObservableEmitter observableEmitter) {
            if (TextUtils.isEmpty(response)) {
                observableEmitter.onError(new Throwable("result is empty"));
                observableEmitter.onComplete();
                return;
            }
            // Parsing to a tree first lets the code be inspected before choosing the target type;
            // getAsString reads both the string "2000" and the bare number 2000 as the same text.
            JsonObject json = func.gson.fromJson(response, JsonObject.class);
            if (TextUtils.equals("2000", json.get("code").getAsString())) {
                // For code "2000" the body is read as a packages response whatever type this
                // function was built with, because that code carries the package list.
                HttpResp httpResp = func.gson.fromJson(json, new PackagesRespType().getType());
                ErrorHandler errorHandler = ServiceLocator.INSTANCE.getErrorHandler();
                // The package data goes to the handler only when the registered handler is an
                // UpdatePresenter; otherwise the error is still emitted.
                if (errorHandler != null && (errorHandler instanceof UpdatePresenter)) {
                    UpdatePresenter updatePresenter = (UpdatePresenter) errorHandler;
                    Object data = httpResp.getData();
                    updatePresenter.onPackagesLoaded((Packages) data);
                }
                // The stream fails here even after the presenter is notified, so the caller's own
                // result is not delivered for this code.
                observableEmitter.onError(new VersionUnavailableException("The current version is no longer available"));
            } else {
                // Any other code, including failures such as "500", is passed on untouched;
                // DataExtractFunc or ResultCheckFunc decides what it means.
                observableEmitter.onNext(func.gson.fromJson(json, func.type));
            }
            observableEmitter.onComplete();
        }
    }

    /**
     * Same parsing as ParseResponseFunc for calls whose response data is not used; an inner class
     * so it can reach the enclosing client's Gson.
     */
    public final class ParseNoDataFunc implements Function<String, Observable<HttpResp<?>>> {
        public ParseNoDataFunc() {
        }

        @Override
        public Observable<HttpResp<?>> apply(final String response) {
            return Observable.create(new ObservableOnSubscribe<HttpResp<?>>() {
                public final void subscribe(ObservableEmitter<HttpResp<?>> observableEmitter) {
                    parseNoDataResponse(response, ApiClient.this, observableEmitter);
                }
            });
        }

        public final void parseNoDataResponse(String response, ApiClient client, ObservableEmitter observableEmitter) {
            if (TextUtils.isEmpty(response)) {
                observableEmitter.onError(new Throwable("result is empty"));
                observableEmitter.onComplete();
                return;
            }
            JsonObject json = ApiClient.getGson(client).fromJson(response, JsonObject.class);
            if (TextUtils.equals("2000", json.get("code").getAsString())) {
                HttpResp httpResp = ApiClient.getGson(client).fromJson(json, new PackagesRespType().getType());
                ErrorHandler errorHandler = ServiceLocator.INSTANCE.getErrorHandler();
                // Unlike ParseResponseFunc, this also requires data to be present before calling
                // onPackagesLoaded.
                if (errorHandler != null && (errorHandler instanceof UpdatePresenter) && httpResp.getData() != null) {
                    UpdatePresenter updatePresenter = (UpdatePresenter) errorHandler;
                    Object data = httpResp.getData();
                    updatePresenter.onPackagesLoaded((Packages) data);
                }
                observableEmitter.onError(new VersionUnavailableException("The current version is no longer available"));
            } else {
                // Read as a plain HttpResp with no type for its data, since ResultCheckFunc only
                // looks at the code and message.
                observableEmitter.onNext(ApiClient.getGson(client).fromJson(json, HttpResp.class));
            }
            observableEmitter.onComplete();
        }
    }

    /**
     * Turns a response into true or false for calls without data. With no registered handler it
     * returns true for any code, and when the handler reports it handled the code the result is
     * false.
     */
    public static final class ResultCheckFunc implements Function<HttpResp<?>, Boolean> {
        public final boolean signInFlag;

        public ResultCheckFunc(boolean signInFlag) {
            this.signInFlag = signInFlag;
        }

        @Override
        public Boolean apply(HttpResp<?> httpResp) {
            ErrorHandler errorHandler = ServiceLocator.INSTANCE.getErrorHandler();
            if (errorHandler != null) {
                // The handler sees the response first; a true return means it took care of this
                // code.
                if (errorHandler.handleError(httpResp.getCode(), httpResp.getMsg(), this.signInFlag)) {
                    return false;
                }
                // Only without the sign-in flag does a code other than "200" become a
                // ServerException; with the flag, as in reportVideoEvent, an unhandled "500" still
                // yields true.
                if (!this.signInFlag && !TextUtils.equals(httpResp.getCode(), "200")) {
                    // A null message or code becomes an empty string, so ServerException gets
                    // non-null values.
                    String msg = httpResp.getMsg();
                    if (msg == null) {
                        msg = "";
                    }
                    String code = httpResp.getCode();
                    throw new ServerException(msg, code == null ? "" : code);
                }
            }
            return true;
        }
    }

    /**
     * Final step of a typed call: returns the data of a "200" response and turns anything else
     * into an exception, so subscribers see either the data or an error.
     */
    public static final class DataExtractFunc<R> implements Function<HttpResp<R>, R> {

        public final boolean signInFlag;

        public DataExtractFunc(boolean signInFlag) {
            this.signInFlag = signInFlag;
        }

        @Override
        public R apply(HttpResp<R> httpResp) {
            if (!TextUtils.equals(httpResp.getCode(), "200")) {
                // On a failure code, HandledException marks that the handler already dealt with
                // it, while ServerException carries the message and code for the caller; with no
                // handler the latter is always used.
                ErrorHandler errorHandler = ServiceLocator.INSTANCE.getErrorHandler();
                if (errorHandler == null) {
                    String msg = httpResp.getMsg();
                    if (msg == null) {
                        msg = "";
                    }
                    String code = httpResp.getCode();
                    throw new ServerException(msg, code == null ? "" : code);
                } else if (errorHandler.handleError(httpResp.getCode(), httpResp.getMsg(), this.signInFlag)) {
                    throw new HandledException();
                } else {
                    String msg2 = httpResp.getMsg();
                    if (msg2 == null) {
                        msg2 = "";
                    }
                    String code2 = httpResp.getCode();
                    throw new ServerException(msg2, code2 == null ? "" : code2);
                }
            } else if (httpResp.getData() != null) {
                return httpResp.getData();
            } else {
                // A "200" response with null data still fails, because RxJava does not accept null
                // as a mapped value.
                throw new EmptyDataException("The resp data is null!");
            }
        }
    }

    /**
     * Emits the update check request text, or UpdateNotNeededException when the check is neither
     * forced nor due according to UpdatePrefs.
     */
    public static final void emitCheckUpdate(boolean forceCheck, Context context, UserProfile userProfile, ObservableEmitter observableEmitter) {
        if (!forceCheck && !UpdatePrefs.isCheckDue(context)) {
            // Nothing is emitted if the subscriber has already disposed.
            if (!observableEmitter.isDisposed()) {
                observableEmitter.onError(new UpdateNotNeededException());
                observableEmitter.onComplete();
            }
            return;
        }
        // The check time is saved before the request is sent, so a failed request still postpones
        // the next unforced check.
        UpdatePrefs.saveCheckTime(context, System.currentTimeMillis());
        CheckUpdateReq request;
        // A signed-in profile selects the plain request; without one the request is built with an
        // empty string, matching the empty signer id used in checkUpdateRequest.
        if (userProfile != null) {
            request = new CheckUpdateReq(context);
        } else {
            request = new CheckUpdateReq(context, "");
        }
        observableEmitter.onNext(request.toString());
        observableEmitter.onComplete();
    }

    /**
     * Signs with the account's id when a profile exists and with an empty id otherwise; the choice
     * must match the one emitCheckUpdate made for the same profile.
     */
    public static final ObservableSource checkUpdateRequest(UserProfile userProfile, ApiClient client, Context context, String s) {
        if (userProfile != null) {
            return client.getRetrofit(context).create(OMCService.class).checkUpdate(client.buildSignedBody(context, s));
        }
        return client.getRetrofit(context).create(OMCService.class).checkUpdate(client.buildSignedBodyFor(context, "", s));
    }

    /**
     * Unwraps an update check response: the data of a "200" response is emitted, and a failure
     * code or missing data both end in ResponseException.
     */
    public static final ObservableSource unwrapResponse(HttpResp httpResp) throws ResponseException {
        if (!TextUtils.equals(httpResp.getCode(), "200")) {
            throw new ResponseException();
        } else if (httpResp.getData() != null) {
            return Observable.just(httpResp.getData());
        } else {
            throw new ResponseException();
        }
    }

    /**
     * Type "1" builds the request with an extra "userId" argument; other types use the
     * three-argument form.
     */
    public static final void emitAlipayVerify(String type, Context context, String sysOrderId, ObservableEmitter observableEmitter) {
        AlipayVerifyReq alipayVerifyReq = TextUtils.equals(type, "1") ?
                new AlipayVerifyReq(context, sysOrderId, type, "userId") :
                new AlipayVerifyReq(context, sysOrderId, type);
        observableEmitter.onNext(alipayVerifyReq.toString());
        observableEmitter.onComplete();
    }

    public static final ObservableSource alipayVerifyRequest(String type, ApiClient client, Context context, String s) {
        // Type "1" signs with the literal id "userId" and calls the signing endpoint; any other
        // type signs with the account's id and calls the re-signing endpoint.
        if (TextUtils.equals(type, "1")) {
            return client.getRetrofit(context).create(UMSService.class)
                    .signGetAlipayVerifyParams(client.buildSignedBodyFor(context, "userId", s));
        } else {
            return client.getRetrofit(context).create(UMSService.class).resignGetAlipayVerifyParams(client.buildSignedBody(context, s));
        }
    }

    /**
     * Emits a request built only from the context, used by the token call.
     */
    public static final void emitBaseRequest(Context context, ObservableEmitter observableEmitter) {
        observableEmitter.onNext(new HttpBaseReq(context).toString());
        observableEmitter.onComplete();
    }

    /**
     * Each request function pairs with an emit function: the emitted JSON string arrives as s and
     * becomes the signed body.
     */
    public static final ObservableSource getTokenRequest(ApiClient client, Context context, String s) {
        return client.getRetrofit(context).create(UMSService.class).getToken(client.buildSignedBody(context, s));
    }

    public static final void emitVideoRequest(Context context, String classId, ObservableEmitter observableEmitter) {
        observableEmitter.onNext(new GetVideoReq(context, classId).toString());
        observableEmitter.onComplete();
    }

    public static final ObservableSource fetchVideo(ApiClient client, Context context, String s) {
        return client.getRetrofit(context).create(EASService.class).getVideo(client.buildSignedBody(context, s));
    }

    public static final void emitSignInWithToken(Context context, String userId, String phone, String token, ObservableEmitter observableEmitter) {
        observableEmitter.onNext(new SignInWithTokenReq(context, userId, phone, token).toString());
        observableEmitter.onComplete();
    }

    /**
     * Signed with the phone number rather than the account's stored id.
     */
    public static final ObservableSource signInWithTokenRequest(ApiClient client, Context context, String phone, String s) {
        return client.getRetrofit(context).create(UMSService.class).loginWithToken(client.buildSignedBodyFor(context, phone, s));
    }

    public static final void emitReportVideoEvent(Context context, String playUid, int eventType, int position, ObservableEmitter observableEmitter) {
        observableEmitter.onNext(new ReportVideoEventReq(context, playUid, eventType, position).toString());
        observableEmitter.onComplete();
    }

    /**
     * Same pattern as fetchVideo, with the report request as the signed body.
     */
    public static final ObservableSource reportVideoRequest(ApiClient client, Context context, String s) {
        return client.getRetrofit(context).create(EASService.class).reportVideoEvent(client.buildSignedBody(context, s));
    }

    /**
     * Emits the params as JSON text so uploadImageRequest can sign that exact text.
     */
    public static final void emitParams(JSONObject params, ObservableEmitter observableEmitter) {
        observableEmitter.onNext(params.toString());
        observableEmitter.onComplete();
    }

    /**
     * Every key of params becomes a form field. The signature covers s, the JSON text of those
     * params, not the multipart body.
     */
    public static final ObservableSource uploadImageRequest(File file, JSONObject params, Context context, ApiClient client, String url, String s) throws JSONException {
        String absolutePath = file.getAbsolutePath();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        // Each value is read with getString, which turns numbers and booleans into text.
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String next = keys.next();
            builder.addFormDataPart(next, params.getString(next));
        }
        // Extension of the file, starting at the dot
        String substring = absolutePath.substring(absolutePath.lastIndexOf("."));
        // For a path such as "/data/photo.png" the part is named "file.png" and is still sent with
        // the image/jpeg type.
        builder.addFormDataPart("file", "file" + substring, RequestBody.create(MediaType.parse("image/jpeg"), new File(absolutePath)));
        MultipartBody body = builder.build();
        String userId = AccountManager.getInstance(context).getUserId();
        // Without a signed-in user the literal id "userId" is used for signing.
        if (userId == null || userId.length() <= 0) {
            userId = "userId";
        }
        // The signature is passed to the service call as an argument, because a multipart body is
        // not a SignedRequestBody and the interceptor adds no Authorization header for it.
        String sign = AuthSigner.INSTANCE.sign(userId, "2", CryptoUtils.get().digest(s));
        EASService service = client.getRetrofit(context).create(EASService.class);
        return service.uploadImage(url, body, s, sign);
    }

    /**
     * Signs the digest of json with the current account's user id. The body bytes are the UTF-8 of
     * the same json.
     */
    public final SignedRequestBody buildSignedBody(Context context, String json) {
        // The body is encoded from the same string that is digested, so the signature matches the
        // bytes sent.
        byte[] data = toUtf8Bytes(json);
        AccountManager accountManager = AccountManager.getInstance(context);
        // The id is read from AccountManager at call time, so a change of account between calls
        // changes the signer.
        String sign = AuthSigner.INSTANCE.sign(accountManager.getUserId(), "2", CryptoUtils.get().digest(json));
        return new SignedRequestBody(data, sign);
    }

    /**
     * Same as buildSignedBody, but signed with signerId instead of the account's id.
     */
    public final SignedRequestBody buildSignedBodyFor(Context context, String signerId, String json) {
        byte[] data = toUtf8Bytes(json);
        String sign = AuthSigner.INSTANCE.sign(signerId, "2", CryptoUtils.get().digest(json));
        return new SignedRequestBody(data, sign);
    }

    /**
     * Runs for every request of the shared client: adds the charset and platform headers to all,
     * and Authorization only for SignedRequestBody bodies such as those from buildSignedBody.
     */
    public static final Response addHeaders(Interceptor.Chain chain) throws IOException {
        RequestBody body = chain.request().body();
        Request.Builder requestBuilder = chain.request().newBuilder();
        requestBuilder.addHeader("Charset", "UTF-8").addHeader("platformHeadType", "traineesPlatform");

        if (body instanceof SignedRequestBody) {
            requestBuilder.addHeader("Authorization", ((SignedRequestBody) body).getSign());
        }
        // addHeader appends rather than replaces, so a request that already had one of these
        // headers would carry both values.
        return chain.proceed(requestBuilder.build());
    }

    /**
     * A host passes only if it ends with "service.example" and the platform
     * default verifier also accepts it for this session.
     */
    public static final boolean verifyHostname(String hostname, SSLSession session) {
        return hostname.endsWith("service.example")
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    /**
     * Returns the raw response string, without the parse and check steps the other calls use.
     */
    public Observable<String> alipayVerify(final Context context, final String sysOrderId, final String type) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitAlipayVerify(type, context, sysOrderId, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            @Override
            public final ObservableSource<String> apply(String str) {
                return ApiClient.alipayVerifyRequest(type, ApiClient.this, context, str);
            }
        });
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the empty array fallback is not
     * expected to be reached.
     */
    public final byte[] toUtf8Bytes(String data) {
        byte[] bytes = new byte[0];
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
        return bytes;
    }

    /**
     * Token flow: emit the request text, send it signed, parse with TokenRespType, then extract
     * the data without the sign-in flag.
     */
    public Observable<GetTokenResp> getToken(final Context context) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitBaseRequest(context, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String str) {
                return ApiClient.getTokenRequest(ApiClient.this, context, str);
            }
        }).flatMap(new ParseResponseFunc<GetTokenResp>(gson, new TokenRespType().getType())).map(new DataExtractFunc<GetTokenResp>(false));
    }

    public Observable<GetVideoResp> getVideo(final Context context, final String classId) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitVideoRequest(context, classId, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String s) {
                return ApiClient.fetchVideo(ApiClient.this, context, s);
            }
        }).flatMap(new ParseResponseFunc<GetVideoResp>(gson, new VideoRespType().getType())).map(new DataExtractFunc<GetVideoResp>(false));
    }

    /**
     * Static accessor so ParseNoDataFunc can reach this client's Gson.
     */
    public static final Gson getGson(ApiClient apiClient) {
        return apiClient.gson;
    }

    /**
     * Same shape as getToken, but DataExtractFunc gets the sign-in flag, so the error handler can
     * treat failures of this call differently.
     */
    public Observable<SignInResp> signIn(final Context context, final String userId, final String phone, final String token) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitSignInWithToken(context, userId, phone, token, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String s) {
                return ApiClient.signInWithTokenRequest(ApiClient.this, context, phone, s);
            }
        }).flatMap(new ParseResponseFunc<SignInResp>(gson, new SignInRespType().getType())).map(new DataExtractFunc<SignInResp>(true));
    }

    /**
     * Builds Retrofit on first use and caches it in the field. The base URL comes from the
     * "api.base.url" system property when set. The scalars converter keeps responses as strings so
     * the parse functions can inspect the code first.
     */
    public Retrofit getRetrofit(Context context) {
        Retrofit retrofit = this.retrofit;
        if (retrofit == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.client(this.httpClient);
            builder.baseUrl(System.getProperty("api.base.url", "https://service.example/"));
            builder.addConverterFactory(ScalarsConverterFactory.create());
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
            retrofit = builder.build();
        }
        this.retrofit = retrofit;
        return retrofit;
    }

    /**
     * Report flow ending in ResultCheckFunc with the sign-in flag, so an unhandled failure code
     * still yields true.
     */
    public Observable<Boolean> reportVideoEvent(final Context context, final String playUid, final int eventType, final int position) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitReportVideoEvent(context, playUid, eventType, position, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String s) {
                return ApiClient.reportVideoRequest(ApiClient.this, context, s);
            }
        }).flatMap(new ParseNoDataFunc()).map(new ResultCheckFunc(true));
    }

    /**
     * Upload flow returning the raw response string; the params are emitted first so their JSON
     * text can be signed.
     */
    public Observable<String> uploadImage(final Context context, final File file, final String url, final JSONObject params) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitParams(params, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String s) throws JSONException {
                return ApiClient.uploadImageRequest(file, params, context, ApiClient.this, url, s);
            }
        });
    }

    /**
     * Returns the instance without creating one; getInstance relies on this for both null checks.
     */
    public static ApiClient peekInstance() {
        return instance;
    }

    /**
     * The profile is read when checkUpdate is called, not when it is subscribed, so each
     * subscription to the returned observable reuses it.
     */
    public final Observable<Packages> checkUpdate(final boolean forceCheck, final Context context) {
        final UserProfile userProfile = AccountManager.getInstance(context).getProfile();
        return Observable.create(new ObservableOnSubscribe<String>() {
            public final void subscribe(ObservableEmitter<String> observableEmitter) {
                ApiClient.emitCheckUpdate(forceCheck, context, userProfile, observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Function<String, ObservableSource<String>>() {
            public final ObservableSource<String> apply(String str) {
                return ApiClient.checkUpdateRequest(userProfile, ApiClient.this, context, str);
            }
        }).flatMap(new ParseResponseFunc<Packages>(gson, new PackagesRespType().getType())).flatMap(new Function<HttpResp<Packages>, ObservableSource<Packages>>() {
            @Override
            public final ObservableSource<Packages> apply(HttpResp<Packages> httpResp) throws ResponseException {
                // Parsing already turned code "2000" into an error; here other failures become
                // ResponseException.
                return ApiClient.unwrapResponse(httpResp);
            }
        });
    }

    /**
     * Builds the shared HTTP client once per ApiClient.
     */
    public ApiClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // The header interceptor is added before the logging one, so logged requests already
        // include the added headers.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).addInterceptor(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                return ApiClient.addHeaders(chain);
            }
        }).addInterceptor(loggingInterceptor);
        try {
            // A null KeyStore makes the factory load the platform's default trusted certificates,
            // and its first manager backs the TLS context.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager[] trustManagers = {(X509TrustManager) trustManagerFactory.getTrustManagers()[0]};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            builder.sslSocketFactory(sslSocketFactory, trustManagers[0]);
        } catch (Exception exception) {
        }
        // Each HTTPS host is also checked by verifyHostname.
        builder.hostnameVerifier(new HostnameVerifier() {
            public final boolean verify(String hostname, SSLSession session) {
                return ApiClient.verifyHostname(hostname, session);
            }
        });
        this.httpClient = builder.build();
        this.gson = new Gson();
    }

    public static void setInstance(ApiClient apiClient) {
        instance = apiClient;
    }

    public final OkHttpClient httpClient;
    public final Gson gson;
    /**
     * Null until getRetrofit first builds it.
     */
    public Retrofit retrofit;
    /**
     * Volatile so the unlocked check in getInstance sees a fully constructed client.
     */
    public static volatile ApiClient instance;

    /**
     * Entry point for callers: companion.getInstance().
     */
    public static final Companion companion = new Companion();
}
