package com.draranex.train.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import w5.l_2;

/**
 * Retrofit endpoints for messages under "mnc". Each posts a request body and returns the raw
 * response string.
 */
public interface MNCService {
    @POST("mnc/c/msg/newMsg")
    l_2<String> get(@Body RequestBody requestData);

    @POST("mnc/c/msg/oldMsg")
    l_2<String> getOldMessage(@Body RequestBody requestData);

    @POST("mnc/c/msg/newCount")
    l_2<String> pull(@Body RequestBody requestData);

    @POST("mnc/c/msg/destroyMsg")
    l_2<String> smash(@Body RequestBody requestData);
}
