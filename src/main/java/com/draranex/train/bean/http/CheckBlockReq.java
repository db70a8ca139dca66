/*
 * Builds a request body that describes one outgoing dial. It pairs the caller's number, taken from
 * the stored account profile, with the target number, dial id, plan id and dial way. HttpBaseReq
 * supplies the common signed fields, and toString serialises all of it as one JSON object.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import java.util.Objects;

import model.UserProfile;
import account.AccountManager;

/**
 * 工作流阻断请求
 */
public class CheckBlockReq extends HttpBaseReq {

    private String fromCall;
    private String toCall;
    private String dialId;
    private String planId;
    private int dialWay;

    public CheckBlockReq(Context context, String dialId, String planId, String toCall, int dialWay) {
        super(context);
        // fromCall comes from the profile's phone; with no profile it stays null, and toString
        // then writes it as an empty string.
        UserProfile userProfile = AccountManager.getInstance(context).getProfile();
        if (userProfile != null) {
            this.fromCall = userProfile.getPhone();
        }
        this.toCall = toCall;
        this.dialId = dialId;
        this.planId = planId;
        this.dialWay = dialWay;
    }

    @Override
    public String toString() {
        // dialWay is written as a bare number and every other value as a quoted string, in a fixed
        // order that ends with the common fields.
        return "{" + "\"fromCall\":\"" + Objects.toString(fromCall, "") + "\",\"toCall\":\"" + Objects.toString(toCall, "") + "\"" + ",\"dialId\":\"" + Objects.toString(dialId, "") + '\"' + ",\"planId\":\"" + Objects.toString(planId, "") + '\"' + ",\"dialWay\":" + dialWay + ',' + "\"token\":\"" + Objects.toString(token, "") + "\"" + ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" + ",\"timestamp\":\"" + Objects.toString(timestamp, "")
                + "\"" + ",\"userId\":\"" + Objects.toString(userId, "") + "\"" + ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" + '}';
    }
}
