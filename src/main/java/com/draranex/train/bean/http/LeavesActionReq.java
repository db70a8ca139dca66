/*
 * Builds a request for an action on one leave entry: its id, a new state number and an optional
 * refusal reason. The profile-derived common fields are added, and toString writes everything as a
 * single JSON object.
 */
package com.draranex.train.bean.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.Objects;

/**
 * 请假动作请求
 */
public class LeavesActionReq extends HttpBaseReq {

    private String leaveId;
    private String refuseReason;
    private int leaveState;

    /**
     * leaveState comes before refuseReason in the parameter list, while toString writes
     * refuseReason first, so callers must not pair arguments by output order.
     */
    public LeavesActionReq(Context context, String leaveId, int leaveState, String refuseReason) {
        super(context);
        this.leaveId = leaveId;
        this.leaveState = leaveState;
        this.refuseReason = refuseReason;
    }

    @Override
    public String toString() {
        // leaveState goes out as a bare number. refuseReason is JSON-escaped, and a null reason
        // becomes an empty string.
        return "{" +
                "\"leaveId\":\"" + Objects.toString(leaveId, "") + "\"" +
                ",\"refuseReason\":" + JSONObject.quote(Objects.toString(refuseReason, "")) +
                ",\"leaveState\":" + leaveState +
                ",\"token\":\"" + Objects.toString(token, "") + "\"" +
                ",\"applicationId\":\"" + Objects.toString(applicationId, "") + "\"" +
                ",\"timestamp\":\"" + Objects.toString(timestamp, "") + "\"" +
                ",\"userId\":\"" + Objects.toString(userId, "") + "\"" +
                ",\"packageName\":\"" + Objects.toString(packageName, "") + "\"" +
                '}';
    }
}
