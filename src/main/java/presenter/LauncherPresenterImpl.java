/*
 * Two paths reach scheduleHome: onViewCreated for consent stored at an earlier start, and
 * onPrivacyAgreed for consent given now. The model is an empty AbstractUpdateModel.
 */
package presenter;

import android.os.Bundle;

import contract.LauncherPresenter;
import contract.LauncherView;
import store.PrivacyPrefs;
import update.AbstractUpdateModel;
import update.BaseUpdatePresenter;
import update.UpdateModel;

/**
 * Sends the splash on to the home page once consent is given, now or at an earlier start.
 */
public class LauncherPresenterImpl extends BaseUpdatePresenter<LauncherPresenter, LauncherView, UpdateModel>
        implements LauncherPresenter {

    @Override
    public UpdateModel createModel() {
        return new AbstractUpdateModel() {
        };
    }

    @Override
    public void onViewCreated(LauncherView view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without stored consent, nothing is scheduled, and the splash waits for onPrivacyAgreed.
        if (PrivacyPrefs.isAgreed(view.getContext())) {
            view.scheduleHome();
        }
    }

    @Override
    public void onPrivacyAgreed() {
        LauncherView view = getView();
        // The view is null if the screen was detached before consent came.
        if (view != null) {
            view.scheduleHome();
        }
    }
}
