/*
 * init passes the application to AccountManager and then to ImageStore; the private constructor
 * leaves this static call as the only use.
 */
package common;

import android.app.Application;

import account.AccountManager;
import storage.ImageStore;

/**
 * Sets up, with the app context, the stores that later code relies on.
 */
public final class SdkInit {

    private SdkInit() {
    }

    /**
     * delay is not used: the stores are set up at once.
     */
    public static void init(Application app, long delay) {
        AccountManager.init(app);
        ImageStore.init(app);
    }
}
