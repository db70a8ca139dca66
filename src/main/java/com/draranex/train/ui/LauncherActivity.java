/*
 * Runs the launch screen: when it is not the task root it redirects or closes, otherwise it shows
 * the privacy dialog until consent is stored. Consent is saved, passed to the presenter and starts
 * crash reporting, while refusal exits the process. scheduleHome posts the web home page on a
 * main-thread handler so the splash stays at least 1.5 seconds, and openIntent drops any launch
 * while a dialog is showing.
 */
package com.draranex.train.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.draranex.train.R;
import com.draranex.train.base.AbsBaseActivity;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

import alarm.IdleAlarm;

import contract.BridgeContract;
import contract.EntryIntent;
import contract.LauncherPresenter;
import contract.LauncherView;

import dialog.PrivacyDialog;

import presenter.LauncherPresenterImpl;

import store.PrivacyPrefs;

public class LauncherActivity extends AbsBaseActivity<LauncherView, LauncherPresenter> implements LauncherView {
    // 用于存储每个视图ID对应的查找到的View对象
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * 启动时检查隐私协议
     */
    @Override
    public void setupViews() {
        this.checkPrivacyAgreement();
    }

    @Override
    public boolean redirectIfNotRoot(Bundle savedInstanceState) {
        if (!this.isTaskRoot()) {
            // An idle extra of 0 or more is passed to a new entry intent in a new task and this
            // activity closes; without it the extra launch just finishes, and both cases return
            // true.
            long value = getIntent().getLongExtra("extra_key_idle", -1);
            if (value >= 0) {
                Intent intent = EntryIntent.Companion.create(this);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("extra_key_idle", value);
                openIntent(intent, true);
                return true;
            } else {
                // 关闭页面
                finish();
                return true;
            }
        } else {
            // As task root, swipe-back is turned off and the idle alarm is scheduled with 0.
            setSwipeBackEnabled(false);
            long times = 0;
            IdleAlarm.schedule(this, times);
        }
        return false;
    }


    @Override
    public void hideSystemUi() {

    }

    @Override
    public int getStatusBarColor() {
        return 0;
    }

    @Override
    public int getNavBarColor() {
        return 0;
    }
    // 检查是否有隐私授权协议
    /**
     * 协议已经同意过了就不再显示
     */
    public final void checkPrivacyAgreement() {
        /**
         * 协议未同意才显示
         */
        if (!PrivacyPrefs.isAgreed(this)) {
            // Kept so the anonymous link listener can pass this activity to buildWebIntent.
            LauncherActivity self = this;
            new PrivacyDialog(
                this, "https://app.example/TCP/PrivacyAgreement.html",
                new PrivacyDialog.OnLinkClickListener() {
                    @Override
                    public void onLinkClick(String url) {
                        openIntent(BridgeContract.buildWebIntent(self, url,
                            "隐私政策", "#000000", "#FFFFFF",
                            null, 2), false);
                    }
                }, new PrivacyDialog.OnResultListener() {
                @Override
                public void onAgree() {
                    // 保存同意协议状态
                    PrivacyPrefs.setAgreed(LauncherActivity.this, true);
                    // 同意就开启应用
                    LauncherActivity.this.getPresenter().onPrivacyAgreed();

                    // Crash reporting starts only after consent has been given.
                    CrashReport.initCrashReport(LauncherActivity.this, "YOUR_BUGLY_APP_ID", false);
                }

                @Override
                public void onDisagree() {
                    // 不同意退出应用
                    System.exit(0);
                }
            }
            ).show();
        }
    }


    @Override
    public void onUpdateCancelled() {
        // With consent given the splash goes on to the home page; the timer that fired while the
        // dialog showed was dropped, and one still pending is replaced.
        if (PrivacyPrefs.isAgreed(this)) {
            handler.removeCallbacksAndMessages(null);
            scheduleHome();
        }
    }

    /**
     * Holds the delayed home launch on the main thread; onUpdateCancelled and onDestroy clear it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    public long startTime;
    @Override
    public void initData(Bundle savedInstanceState) {
        // Reference time for scheduleHome's minimum 1.5-second stay.
        startTime = System.currentTimeMillis();
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_launcher;
    }
    @Override
    public void scheduleHome() {
        //计算启动页已停留时间，不足1.5秒则补足
        long diff = System.currentTimeMillis() - startTime;
        // For example, 400 ms elapsed gives a delay of 1100 ms and 2000 ms elapsed gives 0;
        // opening with true closes the splash.
        handler.postDelayed(() -> openIntent(BridgeContract.buildWebIntent(getContext(),
            "https://app.example/vst_training_h5/pages/home/index.html", "培训", "#000000",
            "#FFFFFF", null, 2), true), diff >= 1500 ? 0 : 1500 - diff);
    }
    @Override
    public LauncherPresenter createPresenter() {
        return new LauncherPresenterImpl();
    }
    @Override
    public void openIntent(Intent intent, boolean finishCurrent) {
        // A launch attempted while a dialog shows is dropped, not queued, which is why
        // onUpdateCancelled posts a new one.
        if (isAnyDialogShowing()) {
            return;
        }
        try {
            super.openIntent(intent, finishCurrent);
        } catch (Exception e) {
            // A failed launch re-runs the privacy check, which shows the dialog only if consent is
            // still missing.
            checkPrivacyAgreement();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the handler stops a pending home launch from firing after the activity is gone.
        handler.removeCallbacksAndMessages(null);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    //禁用返回按钮
    @Override
    public void onBackPressed() {

    }
}
