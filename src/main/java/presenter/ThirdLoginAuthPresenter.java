/*
 * authorize shows loading and calls ApiClient.signIn, observing the answer on the main thread. On
 * success, it saves the user through AccountManager, then hides loading and calls showAgreement.
 * On failure, it hides loading and shows the message. The subscription goes to addSubscription, so
 * onDestroy disposes it.
 */
package presenter;

import android.content.Context;

import com.draranex.train.bean.http.SignInResp;

import account.AccountManager;
import app.net.ApiClient;
import contract.ThirdLoginPresenter;
import contract.ThirdLoginView;
import errors.HandledException;
import io.reactivex.android.schedulers.AndroidSchedulers;
import update.AbstractUpdateModel;
import update.BaseUpdatePresenter;
import update.UpdateModel;

/**
 * Signs in with the partner app's login token and stores the user.
 */
public class ThirdLoginAuthPresenter extends BaseUpdatePresenter<ThirdLoginPresenter, ThirdLoginView, UpdateModel>
        implements ThirdLoginPresenter {

    @Override
    public UpdateModel createModel() {
        return new AbstractUpdateModel() {
        };
    }

    @Override
    public void authorize(String userId, String phone, String loginId) {
        ThirdLoginView view = getView();
        // Without a view there is no context for signIn, so nothing starts.
        if (view == null) {
            return;
        }
        // The context is captured now and reused in onSignedIn, where getView may already be null.
        Context context = view.getContext();
        view.showLoading("");
        addSubscription(ApiClient.companion.getInstance().signIn(context, userId, phone, loginId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resp -> onSignedIn(context, resp), this::onSignInError));
    }

    private void onSignedIn(Context context, SignInResp resp) {
        // The user is saved before the view check, so the sign-in is kept even if the screen has
        // gone.
        AccountManager.getInstance(context).saveUser(context, resp.getUserId(), resp.getName(), resp.getPhone(), resp.getTmsi());
        ThirdLoginView view = getView();
        if (view != null) {
            view.hideLoading();
            view.showAgreement();
        }
    }

    /**
     * A refusal the handler has shown already is not shown twice.
     */
    private void onSignInError(Throwable throwable) {
        ThirdLoginView view = getView();
        if (view != null) {
            view.hideLoading();
            if (!(throwable instanceof HandledException)) {
                view.showMessage(throwable.getMessage(), 0);
            }
        }
    }
}
