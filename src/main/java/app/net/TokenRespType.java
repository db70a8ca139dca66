/*
 * Gson type token so token responses deserialize with typed data.
 */
package app.net;

import com.google.gson.reflect.TypeToken;

import com.draranex.train.bean.http.GetTokenResp;
import com.draranex.train.bean.http.HttpResp;

public final class TokenRespType extends TypeToken<HttpResp<GetTokenResp>> {
}
