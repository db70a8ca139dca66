package com.draranex.train.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import w5.l_2;

/**
 * Retrofit endpoint for the update check. It posts a request body and returns the raw response
 * string.
 */
public interface OMCService {
    @POST("omc/c/install/update")
    l_2<String> checkUpdate(@Body RequestBody requestData);
}
