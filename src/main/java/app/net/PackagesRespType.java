/*
 * Gson type token so update package responses deserialize with typed data.
 */
package app.net;

import com.google.gson.reflect.TypeToken;

import com.draranex.train.bean.Packages;
import com.draranex.train.bean.http.HttpResp;

public final class PackagesRespType extends TypeToken<HttpResp<Packages>> {
}
