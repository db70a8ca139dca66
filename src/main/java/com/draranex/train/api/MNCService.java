/*
 * Retrofit calls for the message endpoints: new messages, older messages, a count of new ones, and
 * destroying messages. Each posts a caller-built body and emits the raw reply string.
 */
package com.draranex.train.api;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

import io.reactivex.Observable;

public interface MNCService {
    @POST("mnc/c/msg/newMsg")
    Observable<String> get(@Body RequestBody requestData);

    @POST("mnc/c/msg/oldMsg")
    Observable<String> getOldMessage(@Body RequestBody requestData);

    /**
     * Posts to the count endpoint, so the reply carries a count rather than the messages
     * themselves.
     */
    @POST("mnc/c/msg/newCount")
    Observable<String> pull(@Body RequestBody requestData);

    @POST("mnc/c/msg/destroyMsg")
    Observable<String> smash(@Body RequestBody requestData);
}
