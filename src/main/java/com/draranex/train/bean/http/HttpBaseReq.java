/*
 * Common fields that the request bodies here carry: application id, user id, a token, the
 * millisecond timestamp used to make it, and a fixed package name. The one-argument constructor
 * signs for the signed-in profile; the two-argument one signs for a given phone number with
 * account type "0". Most subclass toString methods append these fields after their own.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

import model.UserProfile;
import account.AccountManager;
import security.AuthSigner;

/**
 * 基础请求
 */
public class HttpBaseReq {
    public String token;
    public String applicationId;
    public String timestamp;
    public String userId;
    public String packageName;

    /**
     * 初始化公共参数，自动生成token和timestamp
     */
    public HttpBaseReq(Context context, String phoneNum) {
        this.applicationId = AccountManager.getInstance().getApplicationId();
        this.userId = phoneNum;
        // One millisecond value both generates the token and becomes timestamp, so the two match
        // unless setToken or setTimestamp later changes one.
        long timeStamp = System.currentTimeMillis();
        // phoneNum serves as both userId and signing input, and the account type is fixed at "0".
        this.token = AuthSigner.generateToken(context, timeStamp, "0", phoneNum);
        this.timestamp = String.valueOf(timeStamp);
        this.packageName = "com.draranex.train";
    }

    public HttpBaseReq(Context context) {
        this.applicationId = AccountManager.getInstance(context).getApplicationId();
        String accountType = "0";
        String phoneNum = "";
        // Without a profile, userId is empty and the token is generated with account type "0" and
        // an empty phone.
        UserProfile currentUser = AccountManager.getInstance(context).getProfile();
        if (currentUser != null) {
            this.userId = currentUser.getUserId();
            accountType = currentUser.getAccountType();
            // The profile's userId, not its phone, is what goes to generateToken as the phone
            // argument.
            phoneNum = currentUser.getUserId();
        } else {
            this.userId = "";
        }
        long timeStamp = System.currentTimeMillis();
        this.token = AuthSigner.generateToken(context, timeStamp,accountType,phoneNum);
        this.timestamp = String.valueOf(timeStamp);
        this.packageName = "com.draranex.train";
    }

    public String getPackageName() {
        return packageName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getapplicationId() {
        return applicationId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setapplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        // Null fields are written as empty strings inside quotes.
        return "{" +
                "\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
