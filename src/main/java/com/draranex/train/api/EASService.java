/*
 * Retrofit declarations for the work-plan, dialing, contact, video, package and call-task
 * endpoints; each method posts a caller-built RequestBody and emits the reply once per call. The
 * upload methods take the ProxyAuthorization and Authorization header values as arguments, so
 * every caller must supply both. Paths that begin with a slash resolve from the host root rather
 * than under the base URL's path, so they reach the same server path as the unslashed ones only
 * when the base URL has no path of its own.
 */
package com.draranex.train.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.Observable;

/**
 * Retrofit endpoints under "eas". Every call returns an Observable of either the raw response
 * string or the response body.
 */
public interface EASService {


    /**
     * eas/c/workPlan/getList
     */
    @POST("eas/c/workPlan/getList")
    Observable<String> callPlanList(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/getListInDay
     */
    @POST("eas/c/workPlan/getListInDay")
    Observable<String> callPlanInDay(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/download
     */
    @POST("eas/c/workPlan/download")
    Observable<ResponseBody> downloadCallMissionFile(@Body RequestBody requestData);

    /**
     * eas/c/dial/upload
     */
    @POST("eas/c/dial/upload")
    Observable<String> uploadCallLog(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    @POST
    Observable<String> uploadImage(@Url String url, @Body RequestBody requestData, @Header("ProxyAuthorization") String authorization, @Header("Authorization") String token);

    /**
     * eas/c/dial/submit
     */
    @POST("eas/c/dial/submit")
    Observable<String> submitCallLog(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/feedback
     */
    @POST("eas/c/workPlan/feedback")
    Observable<String> callPlanFeedback(@Body RequestBody requestData);

    /**
     * eas/video/play/event
     */
    @POST("eas/video/play/event")
    Observable<String> reportVideoEvent(@Body RequestBody requestData);

    /**
     * eas/video/play/classPlay
     */
    @POST("eas/video/play/classPlay")
    Observable<String> getVideo(@Body RequestBody requestData);

    /**
     * With no leading slash, this path is appended to the base URL's path, as are all the
     * unslashed paths here.
     */
    @POST("eas/c/mail/getAll")
    Observable<String> contactList(@Body RequestBody requestData);



    /**
     * Like most methods here, it emits the reply as one raw String, which needs a String converter
     * on the Retrofit instance and leaves parsing to the subscriber.
     */
    @POST("eas/c/dial/operateResult")
    Observable<String> submitOperate(@Body RequestBody requestData);

    /**
     * eas/c/dial/modify
     */
    @POST("eas/c/dial/modify")
    Observable<String> remark(@Body RequestBody requestData);

    /**
     * eas/c/dial/checkPhone
     */
    @POST("eas/c/dial/checkPhone")
    Observable<String> checkBlock(@Body RequestBody requestData);

    /**
     * eas/c/more/pack/info
     */
    @POST("eas/c/more/pack/info")
    Observable<String> getPackageInfo(@Body RequestBody requestData);

    /**
     * eas/c/mail/modify
     */
    @POST("eas/c/mail/modify")
    Observable<String> modifyContact(@Body RequestBody requestData);

    /**
     * eas/c/mail/queryTypeList
     */
    @POST("eas/c/mail/queryTypeList")
    Observable<String> groupList(@Body RequestBody requestData);

    /**
     * /eas/c/mail/setGrey
     */
    @POST("/eas/c/mail/setGrey")
    Observable<String> setGrey(@Body RequestBody requestData);

    @POST("eas/c/mail/download")
    Observable<ResponseBody> downloadContactsTemplete(@Body RequestBody requestData);

    /**
     * /eas/c/plan/list
     */
    @POST("/eas/c/plan/list")
    Observable<String> uploadCallTaskList(@Body RequestBody requestData);

    /**
     * /eas/c/plan/upload
     */
    @POST("/eas/c/plan/upload")
    Observable<String> uploadCallTaskExcelFile(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    /**
     * /eas/c/plan/recognise
     */
    @POST("/eas/c/plan/recognise")
    Observable<String> uploadCallTaskRecogFile(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    /**
     * /eas/c/plan/download
     */
    @Streaming
    @POST("/eas/c/plan/download")
    Observable<ResponseBody> downloadCallTaskTemplete(@Body RequestBody requestData);
}
