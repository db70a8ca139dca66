/*
 * createModel returns an empty anonymous AbstractUpdateModel, so all behaviour comes from
 * BaseUpdatePresenter.
 */
package presenter;

import contract.ShowPhotoView;
import update.AbstractUpdateModel;
import update.BaseUpdatePresenter;
import update.UpdateModel;

/**
 * The photo viewer's presenter: the viewer itself needs nothing beyond the update check.
 */
public class ShowPhotoPresenter extends BaseUpdatePresenter<ShowPhotoPresenter, ShowPhotoView, UpdateModel> {

    @Override
    public UpdateModel createModel() {
        return new AbstractUpdateModel() {
        };
    }
}
