/*
 * Robolectric checks that App's start-up runs only in the main process. There, activities enter
 * ActivityStack and a resumed screen's presenter becomes ServiceLocator's error handler. In a
 * ":push" process, the store keeps its instance and "td" stays without "cms".
 */
package com.draranex.train;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.draranex.train.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import account.AccountManager;
import locator.ServiceLocator;
import activity.ActivityStack;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainProcessSetsUpStoreStackAndLocator() {
        Stand.server();
        Application app = RuntimeEnvironment.getApplication();
        // After Stand.server(), the test expects the main-process start to have written "cms" into
        // the "td" preferences.
        assertTrue(app.getSharedPreferences("td", 0).contains("cms"));
        // The store writes into this app's preferences, so this start gave it the context.
        AccountManager.getInstance().saveUser(app, "u1", "N", "13800000001", "0");
        assertEquals("u1", app.getSharedPreferences("account", 0).getString("userId", null));
        // setup() runs create, start and resume, so both lifecycle callbacks have fired before the
        // next two checks.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertSame(c.get(), ActivityStack.current());
        assertSame(c.get().getPresenter(), ServiceLocator.INSTANCE.getErrorHandler());
        c.destroy();
        // Destroy runs the unregister callback, so the activity is no longer current.
        assertNotSame(c.get(), ActivityStack.current());
    }

    @Test
    public void otherProcessSkipsStartUp() {
        Application app = RuntimeEnvironment.getApplication();
        AccountManager store = AccountManager.getInstance();
        // The preferences are cleared first, so a "cms" entry after onCreate could only come from
        // this second start.
        app.getSharedPreferences("td", 0).edit().clear().commit();
        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        App other = new App();
        shadowOf(other).callAttach(app.getBaseContext());
        other.onCreate();
        // The process name is set back before the checks, so a failing assertion does not leave
        // later tests in the ":push" process.
        ShadowApplication.setProcessName(app.getPackageName());
        assertSame(store, AccountManager.getInstance());
        assertFalse(app.getSharedPreferences("td", 0).contains("cms"));
    }
}
