/*
 * This is the implementing presenter's own type, which ties V and M to it. In BasePresenter,
 * attachView calls createModel, so it must come before onViewCreated and saveState.
 */
package presenter;

import android.os.Bundle;

import model.IModel;
import view.IView;

/**
 * A screen's presenter: bound to its view for the view's lifetime, owning one model.
 */
public interface IPresenter<This extends IPresenter<This, V, M>, V extends IView<V, This>, M extends IModel> {

    M createModel();

    void attachView(V view);

    void detachView();

    V getView();

    M getModel();

    void onViewCreated(V view, Bundle savedInstanceState);

    void onStart();

    void pause();

    void onDestroy();

    void saveState(Bundle outState);
}
