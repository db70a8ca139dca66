/*
 * Keeps ActivityStack in step with the activity lifecycle. register installs one callback on the
 * application that adds an activity when it is created and removes it when it is destroyed; every
 * other callback is empty. Only activities created after register are seen, and each call installs
 * another callback.
 */
package startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import activity.ActivityStack;

/**
 * Puts every created activity into ActivityStack and takes it out when destroyed.
 */
public final class ModuleRegistry {
    public static final ModuleRegistry instance = new ModuleRegistry();

    private ModuleRegistry() {
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Adding on create means an activity counts from onCreate until it is destroyed,
                // even while it is stopped.
                ActivityStack.register(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removal on destroy keeps finished activities out of the stack.
                ActivityStack.unregister(activity);
            }
        });
    }
}
