/*
 * attachView keeps the view and builds the model only on the first call. detachView clears the
 * view but leaves the model and subscriptions, so getView may return null while async work runs.
 * onViewCreated and saveState pass straight through to the model.
 */
package presenter;

import android.os.Bundle;

import handler.ErrorHandler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import model.IModel;
import view.IView;

/**
 * Holds the view between attachView and detachView, creates the model once and disposes the
 * subscriptions it was given when the screen is destroyed.
 */
public abstract class BasePresenter<P extends IPresenter<P, V, M>, V extends IView<V, P>, M extends IModel>
        implements IPresenter<P, V, M>, ErrorHandler {

    private V view;
    private M model;
    private final CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public void attachView(V view) {
        this.view = view;
        // A later attachView reuses the existing model and its state.
        if (model == null) {
            model = createModel();
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public V getView() {
        return view;
    }

    @Override
    public M getModel() {
        return model;
    }

    /**
     * The model gets the view's context here, and whatever it saved before a restore.
     */
    @Override
    public void onViewCreated(V view, Bundle savedInstanceState) {
        // attachView must run first; before it, the model is null.
        model.restoreState(view.getContext(), savedInstanceState);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void onDestroy() {
        // clear disposes every added subscription but keeps the container usable, so later
        // addSubscription calls still register.
        subscriptions.clear();
    }

    @Override
    public void saveState(Bundle outState) {
        model.saveState(outState);
    }

    public void addSubscription(Disposable disposable) {
        subscriptions.add(disposable);
    }

    /**
     * No server code is handled unless a subclass says so.
     */
    @Override
    public boolean handleError(String code, String msg, boolean flag) {
        return false;
    }
}
