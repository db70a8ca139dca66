/*
 * Declares one Retrofit call that posts a request to the update-check endpoint and emits the raw
 * reply string.
 */
package com.draranex.train.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface OMCService {
    @POST("omc/c/install/update")
    Observable<String> checkUpdate(@Body RequestBody requestData);
}
