/*
 * Self-typed view contract: This is the concrete view and P its presenter, whose type names this
 * view back, so each side sees the other's exact type.
 */
package view;

import android.content.Context;

import presenter.IPresenter;

/**
 * What every screen offers its presenter: its context, loading indicator and toasts.
 */
public interface IView<This extends IView<This, P>, P extends IPresenter<P, This, ?>> {

    Context getContext();

    P getPresenter();

    void showLoading(int resId);

    void showLoading(String message);

    void hideLoading();

    boolean isLoading();

    void showToast(int resId);

    void showToast(String message);
}
