/*
 * Gson type token so video responses deserialize with typed data.
 */
package app.net;

import com.google.gson.reflect.TypeToken;

import com.draranex.train.bean.http.GetVideoResp;
import com.draranex.train.bean.http.HttpResp;

public final class VideoRespType extends TypeToken<HttpResp<GetVideoResp>> {
}
