/*
 * Receives WeChat pay answers, forwards errCode to the current presenter when it is a
 * BridgeContract.Presenter, then closes itself. The activity finishes after each answer whether or
 * not it was forwarded.
 */
package com.draranex.train.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import contract.BridgeContract;
import locator.ServiceLocator;

/**
 * Where WeChat delivers its pay answer. The answer's errCode goes to the presenter of the web
 * screen that sent the request: the last resumed screen, whose presenter ServiceLocator holds.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent calls onResp on this activity when the intent carries an answer.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent on the latest intent when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (ServiceLocator.INSTANCE.getErrorHandler() instanceof BridgeContract.Presenter) {
            ((BridgeContract.Presenter) ServiceLocator.INSTANCE.getErrorHandler()).onWechatPayResult(String.valueOf(resp.errCode));
        }
        finish();
    }
}
