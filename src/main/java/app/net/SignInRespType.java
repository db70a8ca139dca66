/*
 * Gson type token so sign-in responses deserialize with typed data.
 */
package app.net;

import com.google.gson.reflect.TypeToken;

import com.draranex.train.bean.http.HttpResp;
import com.draranex.train.bean.http.SignInResp;

public final class SignInRespType extends TypeToken<HttpResp<SignInResp>> {
}
