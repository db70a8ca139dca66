package contract;

import presenter.ShowPhotoPresenter;
import update.UpdateView;

/**
 * The photo viewer.
 */
public interface ShowPhotoView extends UpdateView<ShowPhotoView, ShowPhotoPresenter> {
}
