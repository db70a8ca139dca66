/*
 * Makes the presenter of the resumed screen ServiceLocator's error handler. Whenever an
 * AbsFrameBaseActivity resumes and its presenter implements ErrorHandler, that presenter replaces
 * the previous handler. Nothing clears it on pause or destroy, and screens whose presenter is not
 * an ErrorHandler leave the last one in place. Only activities resumed after init are seen.
 */
package startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.draranex.frame.base.ui.AbsFrameBaseActivity;

import handler.ErrorHandler;
import locator.ServiceLocator;

/**
 * Makes the presenter of the screen in front the handler of server error codes.
 */
public final class Services {
    public static final Services instance = new Services();

    private Services() {
    }

    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity instanceof AbsFrameBaseActivity) {
                    // The presenter is held as Object, so the instanceof test below also turns
                    // away a null presenter.
                    Object presenter = ((AbsFrameBaseActivity<?, ?>) activity).getPresenter();
                    if (presenter instanceof ErrorHandler) {
                        ServiceLocator.INSTANCE.setErrorHandler((ErrorHandler) presenter);
                    }
                }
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
            }
        });
    }
}
