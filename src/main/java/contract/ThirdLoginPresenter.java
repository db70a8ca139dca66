/*
 * The partner-login presenter; authorize signs in with the given user id, phone and login id.
 */
package contract;

import update.UpdateModel;
import update.UpdatePresenter;

public interface ThirdLoginPresenter extends UpdatePresenter<ThirdLoginPresenter, ThirdLoginView, UpdateModel> {

    void authorize(String userId, String phone, String loginId);
}
