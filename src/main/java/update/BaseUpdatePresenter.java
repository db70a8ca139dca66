/*
 * Presenter base that runs an update check when started and relays the outcome to the view.
 * checkUpdate can show a loading indicator, subscribes to the model's observable and keeps the
 * subscription in a CompositeDisposable, which onDestroy clears so later results are dropped.
 * Results go to showPackages; a NoUpdateException in a non-silent check becomes an up-to-date
 * toast, and any other error only hides the loader. handleError maps server codes to view
 * messages.
 */
package update;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.CallSuper;

import com.draranex.train.bean.Packages;

import com.draranex.train.R;

import exception.NoUpdateException;

import io.reactivex.disposables.CompositeDisposable;

import presenter.BasePresenter;

/**
 * 更新检测
 */
public abstract class BaseUpdatePresenter<
        P extends UpdatePresenter<P, V, M>,
        V extends UpdateView<V, P>,
        M extends UpdateModel>
        extends BasePresenter<P, V, M>
        implements UpdatePresenter<P, V, M> {

    public CompositeDisposable disposables = new CompositeDisposable();
    /**
     * When true, onStart starts a silent check with normal set to false.
     */
    public boolean autoCheck = true;
    public boolean destroyed;

    /**
     * silent hides the loading indicator and the up-to-date toast; normal is passed straight to
     * the model's checkUpdate.
     */
    public void checkUpdate(final boolean silent, final boolean normal) {
        // Loading is shown only for non-silent checks, matching the hideLoading calls in both
        // handlers, so a silent check never hides an indicator it did not show.
        if (!silent) {
            final V view = (V) getView();
            if (view != null) {
                view.showLoading(R.string.check_update);
            }
        }
        // Both callbacks pass silent and this to static helpers, which look up the view again when
        // they run and skip it if it is null.
        disposables.add(
                getModel().checkUpdate(normal)
                        .subscribe(packages ->
                            handleUpdateResult(silent, this, packages)
                        , throwable ->
                            handleUpdateError(silent, this, throwable))
        );
    }

    @Override
    public void onViewCreated(V view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public final CompositeDisposable getDisposables() {
        return disposables;
    }

    public final void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    @Override
    public void pause() {
        super.pause();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean handleError(String code, String msg, boolean toast) {
        // Code "200" counts as no error and returns false; for example, 617 with toast false still
        // shows a type 1 message and returns true, while an unlisted code with toast false shows
        // nothing and returns false.
        if (TextUtils.equals(code, String.valueOf(200))) {
            return false;
        } else if (TextUtils.equals(code, "617")
                || TextUtils.equals(code, "671")
                || TextUtils.equals(code, "609")
                || TextUtils.equals(code, "674")) {
            // 这些错误码总是以类型 1 显示
            final V view = getView();
            if (view != null) {
                view.showMessage(msg, 1);
            }
            return true;
        }
        if (toast) {
            final V view = getView();
            if (view != null) {
                view.showMessage(msg, 0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPackagesLoaded(Packages packages) {
        final V view = getView();
        if (view != null) {
            view.showPackages(packages);
        }
    }

    @CallSuper
    @Override
    public void onStart() {
        super.onStart();
        if (autoCheck) {
            // Silent, so automatic checks show no loader and no up-to-date toast.
            checkUpdate(true, false);
        }
    }

    public static final void handleUpdateResult(boolean silent, BaseUpdatePresenter presenter, Packages packages) {
        if (!silent) {
            final UpdateView view = (UpdateView) presenter.getView();
            if (view != null) {
                view.hideLoading();
            }
        }
        // Packages are shown whether or not the check is silent; only the loader depends on
        // silent.
        final UpdateView view = (UpdateView) presenter.getView();
        if (view != null) {
            view.showPackages(packages);
        }
    }

    public static final void handleUpdateError(boolean silent, BaseUpdatePresenter presenter, Throwable throwable) {
        if (!silent) {
            final UpdateView view = (UpdateView) presenter.getView();
            if (view != null) {
                view.hideLoading();
            }
        }
        if (throwable instanceof NoUpdateException) {
            if (!silent) {
                final UpdateView view = (UpdateView) presenter.getView();
                if (view != null) {
                    view.showToast(R.string.is_the_latest_version);
                }
            }
        }
    }
}
