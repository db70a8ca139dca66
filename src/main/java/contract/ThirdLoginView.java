package contract;

import update.UpdateView;

/**
 * The screen where the user allows a partner app's login.
 */
public interface ThirdLoginView extends UpdateView<ThirdLoginView, ThirdLoginPresenter> {

    /** Opens the home page after the sign-in. */
    void showAgreement();
}
