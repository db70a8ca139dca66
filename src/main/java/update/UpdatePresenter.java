package update;

import com.draranex.train.bean.Packages;

import presenter.IPresenter;

/**
 * @see UpdateView
 * @see UpdateModel
 */
public interface UpdatePresenter<
        This extends UpdatePresenter<This, V, M>,
        V extends UpdateView<V, This>,
        M extends UpdateModel>
        extends IPresenter<This, V, M> {

    /**
     * 加载更新包信息
     */
    void onPackagesLoaded(Packages packages);

}
