package com.draranex.train.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import w5.l_2;

/**
 * Retrofit endpoints under "eas". Every call returns an l_2 wrapping either the raw response
 * string or the response body.
 */
public interface EASService {


    /**
     * eas/c/workPlan/getList
     */
    @POST("eas/c/workPlan/getList")
    l_2<String> callPlanList(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/getListInDay
     */
    @POST("eas/c/workPlan/getListInDay")
    l_2<String> callPlanInDay(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/download
     */
    @POST("eas/c/workPlan/download")
    l_2<ResponseBody> downloadCallMissionFile(@Body RequestBody requestData);

    /**
     * eas/c/dial/upload
     */
    @POST("eas/c/dial/upload")
    l_2<String> uploadCallLog(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    @POST
    l_2<String> uploadImage(@Url String url, @Body RequestBody requestData, @Header("ProxyAuthorization") String authorization, @Header("Authorization") String token);

    /**
     * eas/c/dial/submit
     */
    @POST("eas/c/dial/submit")
    l_2<String> submitCallLog(@Body RequestBody requestData);

    /**
     * eas/c/workPlan/feedback
     */
    @POST("eas/c/workPlan/feedback")
    l_2<String> callPlanFeedback(@Body RequestBody requestData);

    /**
     * eas/video/play/event
     */
    @POST("eas/video/play/event")
    l_2<String> reportVideoEvent(@Body RequestBody requestData);

    /**
     * eas/video/play/classPlay
     */
    @POST("eas/video/play/classPlay")
    l_2<String> getVideo(@Body RequestBody requestData);

    /**
     * Paths without a leading slash are resolved relative to the base URL's path. Paths with a
     * leading slash, such as setGrey and the plan calls below, replace that path and start at the
     * host root.
     */
    @POST("eas/c/mail/getAll")
    l_2<String> contactList(@Body RequestBody requestData);



    @POST("eas/c/dial/operateResult")
    l_2<String> submitOperate(@Body RequestBody requestData);

    /**
     * eas/c/dial/modify
     */
    @POST("eas/c/dial/modify")
    l_2<String> remark(@Body RequestBody requestData);

    /**
     * eas/c/dial/checkPhone
     */
    @POST("eas/c/dial/checkPhone")
    l_2<String> checkBlock(@Body RequestBody requestData);

    /**
     * eas/c/more/pack/info
     */
    @POST("eas/c/more/pack/info")
    l_2<String> getPackageInfo(@Body RequestBody requestData);

    /**
     * eas/c/mail/modify
     */
    @POST("eas/c/mail/modify")
    l_2<String> modifyContact(@Body RequestBody requestData);

    /**
     * eas/c/mail/queryTypeList
     */
    @POST("eas/c/mail/queryTypeList")
    l_2<String> groupList(@Body RequestBody requestData);

    /**
     * /eas/c/mail/setGrey
     */
    @POST("/eas/c/mail/setGrey")
    l_2<String> setGrey(@Body RequestBody requestData);

    @POST("eas/c/mail/download")
    l_2<ResponseBody> downloadContactsTemplete(@Body RequestBody requestData);

    /**
     * /eas/c/plan/list
     */
    @POST("/eas/c/plan/list")
    l_2<String> uploadCallTaskList(@Body RequestBody requestData);

    /**
     * /eas/c/plan/upload
     */
    @POST("/eas/c/plan/upload")
    l_2<String> uploadCallTaskExcelFile(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    /**
     * /eas/c/plan/recognise
     */
    @POST("/eas/c/plan/recognise")
    l_2<String> uploadCallTaskRecogFile(
            @Body RequestBody requestData,
            @Header("ProxyAuthorization") String authorization,
            @Header("Authorization") String token);

    /**
     * /eas/c/plan/download
     */
    @Streaming
    @POST("/eas/c/plan/download")
    l_2<ResponseBody> downloadCallTaskTemplete(@Body RequestBody requestData);
}
