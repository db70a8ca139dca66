/*
 * Runs the app's one-time startup, but only in the main process, since other processes of the same
 * package return before any setup. In that process it starts the SDKs and services in a fixed
 * order: base SDK, a preference reset, analytics, module registry, services, and push last.
 */
package com.draranex.train;

import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import common.ProcessUtils;
import common.SdkInit;

import startup.ModuleRegistry;
import startup.Services;

import push.Push;

import analytics.Analytics;

public final class App extends MultiDexApplication {
    public static final Companion Companion = new Companion();

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        String processName = ProcessUtils.instance.getProcessName(android.os.Process.myPid());
        // TextUtils.equals is true only when both strings match or both are null, so a process
        // whose name differs from the package name skips everything below.
        if (!TextUtils.equals(getPackageName(), processName)) {
            return;
        }
        SdkInit.init(this, 0L);
        // On every main-process start this writes false under the key "cms" in the private "td"
        // preferences, and apply() commits it asynchronously.
        getSharedPreferences("td", MODE_PRIVATE).edit().putBoolean("cms", false).apply();
        Analytics.instance.init(this);
        ModuleRegistry.instance.register(this);
        Services.instance.init(this);
        Push.instance.start(this);
    }

    public static final class Companion {
        public Companion() {
        }
    }
}
