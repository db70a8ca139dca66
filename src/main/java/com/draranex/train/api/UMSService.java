/*
 * Retrofit calls for token retrieval, token-based mobile login, and fetching liveness-check
 * parameters for a first signing or a re-signing. Each posts a caller-built body and emits the raw
 * reply string, leaving parsing to the subscriber.
 */
package com.draranex.train.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface UMSService {

    /**
     * ums/convenient/token/get
     */
    @POST("ums/convenient/token/get")
    Observable<String> getToken(@Body RequestBody requestData);

    /**
     * ums/login/token/mobile
     */
    @POST("ums/login/token/mobile")
    Observable<String> loginWithToken(@Body RequestBody requestData);

    /**
     * ums/user/sign/livingCheck/app
     */
    @POST("ums/user/sign/livingCheck/app")
    Observable<String> signGetAlipayVerifyParams(@Body RequestBody requestData);

    /**
     * ums/user/sign/resign/livingCheck/app
     */
    @POST("ums/user/sign/resign/livingCheck/app")
    Observable<String> resignGetAlipayVerifyParams(@Body RequestBody requestData);
}
