/*
 * Checks the JSON written by the request beans and the HTTP wiring of the Retrofit services.
 * check() parses a bean's toString and requires a timestamp within a minute of now. It also
 * requires a token equal to AuthSigner.generateToken for the given type and id at that timestamp,
 * plus the userId and app identifiers, then each expected pair. Tests cover beans signed for the
 * saved user, beans signed for a given phone or user, and signed-out beans. The last test posts
 * through every service method with an interceptor that records requests.
 */
package com.draranex.train.bean.http;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Base64;

import com.draranex.frame.base.utils.CryptoUtils;
import com.draranex.train.BuildConfig;
import com.draranex.train.Stand;
import com.draranex.train.api.EASService;
import com.draranex.train.api.MNCService;
import com.draranex.train.api.OMCService;
import com.draranex.train.api.UMSService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import app.net.ApiClient;
import io.reactivex.Observable;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.http.POST;
import security.AuthSigner;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    /**
     * Robolectric's application context, used both to build beans and to compute expected tokens.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /** Checks the common fields (token signed for id and type at the written timestamp), then key/value pairs. */
    JSONObject check(HttpBaseReq req, String userId, String id, String type, Object... kv) throws Exception {
        JSONObject j = new JSONObject(req.toString());
        // The timestamp is written as a string; the expected token is computed at this same parsed
        // value.
        long ts = Long.parseLong(j.getString("timestamp"));
        assertTrue(Math.abs(System.currentTimeMillis() - ts) < 60000);
        assertEquals(AuthSigner.generateToken(ctx, ts, type, id), j.getString("token"));
        assertEquals(userId, j.getString("userId"));
        assertEquals(BuildConfig.APPLICATION_ID, j.getString("applicationId"));
        assertEquals("com.draranex.train", j.getString("packageName"));
        // kv alternates key and expected value, compared with equals, so a field's JSON type
        // matters: "num" is the string "5" while "size" is the number 5.
        for (int i = 0; i < kv.length; i += 2) {
            // The key is the failure message, naming the field that differs.
            assertEquals(kv[i].toString(), kv[i + 1], j.get(kv[i].toString()));
        }
        return j;
    }

    @Test
    public void signedInBeansCarryTheirFieldsAndTheUsersSignature() throws Exception {
        // The fourth argument, "3", is the type the signed-in beans below are signed with.
        AccountManager.getInstance().saveUser(ctx, "u1", "N", "13800000001", "3");
        check(new HttpBaseReq(ctx), "u1", "u1", "3");
        check(new AlipayVerifyReq(ctx, "o1", "t"), "u1", "u1", "3", "sysOrderId", "o1", "type", "t");
        check(new CallPlanListReq(ctx, 1, 2), "u1", "u1", "3", "startTime", 1, "endTime", 2);
        // Quotes and backslashes must come back unchanged after JSON escaping.
        check(new ChangePhoneReq(ctx, "139", "c", "p\"w\\"), "u1", "u1", "3", "newPhone", "139", "code", "c", "pwd", "p\"w\\");
        // fromCall comes from the saved user's phone, not from any argument.
        check(new CheckBlockReq(ctx, "d", "pl", "to", 2), "u1", "u1", "3",
                "fromCall", "13800000001", "toCall", "to", "dialId", "d", "planId", "pl", "dialWay", 2);
        check(new CheckUpdateReq(ctx), "u1", "u1", "3", "version", "2022120500", "osType", "2");
        check(new CommonListReq(ctx, 1, 20), "u1", "u1", "3", "page", 1, "size", 20);
        check(new GetMessagesReq(ctx, "i", "t", "5"), "u1", "u1", "3", "id", "i", "type", "t", "num", "5");
        check(new GetOldMessagesReq(ctx, "m", "t", "5"), "u1", "u1", "3", "lastMsgId", "m", "type", "t", "size", 5);
        check(new GetSignedAuthCodeReq(ctx, "139", "t"), "u1", "u1", "3", "phone", "139", "type", "t");
        check(new GetVideoReq(ctx, "c1"), "u1", "u1", "3", "classId", "c1", "source", "1");
        check(new LeavesActionReq(ctx, "l", 1, "说\"病\"\n"), "u1", "u1", "3", "leaveId", "l", "leaveState", 1, "refuseReason", "说\"病\"\n");
        check(new ReportVideoEventReq(ctx, "p", 4, 30), "u1", "u1", "3", "playUid", "p", "eventType", 4, "position", 30);
    }

    @Test
    public void phoneBeansAreSignedForTheGivenPhoneNotTheUser() throws Exception {
        AccountManager.getInstance().saveUser(ctx, "u1", "N", "13800000001", "3");
        // Passing "u2" replaces the saved user in both userId and the signing id, and the signing
        // type becomes "0".
        check(new AlipayVerifyReq(ctx, "o1", "t", "u2"), "u2", "u2", "0", "sysOrderId", "o1");
        check(new CheckUpdateReq(ctx, ""), "", "", "0", "version", "2022120500");
        check(new ForgetPasswordReq(ctx, "139", "c", "n\"\\1"), "139", "139", "0", "phone", "139", "code", "c", "newPwd", "n\"\\1");
        check(new GetAuthCodeReq(ctx, "139", "t"), "139", "139", "0", "phone", "139", "type", "t");
        check(new GetUrlReq(ctx, "139"), "139", "139", "0", "phoneNumber", "139");
        // userId is taken from the first argument, but the token is signed for the phone.
        check(new SignInWithTokenReq(ctx, "u2", "139", "L"), "u2", "139", "0", "phone", "139", "loginId", "L");
        JSONObject j = new JSONObject(new CheckPhoneReq(ctx, "139", "ic").toString());
        assertEquals("139", j.getString("phone"));
        assertEquals("ic", j.getString("iccid"));
        // CheckPhoneReq carries no token field.
        assertFalse(j.has("token"));
    }

    @Test
    public void signedOutBeansUseEmptyIdAndNullFieldsWriteEmpty() throws Exception {
        // With no session, ids are empty and the signing type is "0".
        AccountManager.getInstance().clearSession();
        check(new CheckBlockReq(ctx, null, null, null, 0), "", "", "0", "fromCall", "", "toCall", "", "dialId", "");
        check(new ChangePhoneReq(ctx, null, null, null), "", "", "0", "newPhone", "", "code", "", "pwd", "");
        // A null size is written as JSON null, while null string fields are written as empty
        // strings.
        assertTrue(check(new GetOldMessagesReq(ctx, null, null, null), "", "", "0", "lastMsgId", "").isNull("size"));
    }

    @Test
    public void servicesPostToTheirPathsWithTheSignedAuthorization() throws Exception {
        Stand.server(); // before ApiClient builds Retrofit, which keeps the base URL
        AccountManager.getInstance().saveUser(ctx, "u9", "N", "139", "0");
        ApiClient api = ApiClient.companion.getInstance();
        List<Request> seen = new ArrayList<>();
        // Copies the app's Retrofit with an interceptor that records each outgoing request so its
        // path and headers can be checked.
        Retrofit retrofit = api.getRetrofit(ctx).newBuilder().client(api.httpClient.newBuilder()
                .addInterceptor(chain -> {
                    seen.add(chain.request());
                    return chain.proceed(chain.request());
                }).build()).build();
        String body = new CommonListReq(ctx, 1, 20).toString();
        ApiClient.SignedRequestBody signed = api.buildSignedBody(ctx, body);
        // The sign decodes from Base64 to the user id, "2" and the body digest, joined by colons.
        assertEquals("u9:2:" + CryptoUtils.get().digest(body), new String(Base64.decode(signed.getSign(), 0)));
        for (Class<?> service : new Class<?>[]{EASService.class, MNCService.class, OMCService.class, UMSService.class}) {
            for (Method m : service.getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < args.length; i++) {
                    // Every non-String parameter gets the signed body; a String in first place
                    // gets the upload path, and any other String gets a placeholder.
                    args[i] = types[i] != String.class ? signed : i == 0 ? "eas/x/upload" : "header";
                }
                seen.clear();
                ((Observable<?>) m.invoke(retrofit.create(service), args)).blockingFirst();
                String path = m.getAnnotation(POST.class).value();
                Request q = seen.get(0);
                assertEquals("POST", q.method());
                // An empty @POST value means the path came from the first argument; stripping a
                // leading slash and adding one makes both forms comparable with the encoded path.
                assertEquals(m.getName(), "/" + (path.isEmpty() ? "eas/x/upload" : path.replaceFirst("^/", "")), q.url().encodedPath());
                assertTrue(m.getName(), q.headers("Authorization").contains(signed.getSign()));
                assertEquals("traineesPlatform", q.header("platformHeadType"));
            }
        }
    }
}
