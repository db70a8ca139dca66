/*
 * The splash presenter; onPrivacyAgreed reports consent so the home page can be scheduled.
 */
package contract;

import update.UpdateModel;
import update.UpdatePresenter;

public interface LauncherPresenter extends UpdatePresenter<LauncherPresenter, LauncherView, UpdateModel> {

    void onPrivacyAgreed();
}
