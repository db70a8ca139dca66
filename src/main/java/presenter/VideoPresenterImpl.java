/*
 * Loads a course video's play data and reports player events through ApiClient for the video
 * screen. loadVideo moves the response to the main thread and hands it to the view's playVideo, or
 * shows the error as a toast. reportPlayState sends an event and ignores the outcome. Both methods
 * need an attached view for the request's context, do nothing without one, and register their
 * subscriptions with addSubscription.
 */
package presenter;

import app.net.ApiClient;
import contract.VideoContract;
import errors.HandledException;
import io.reactivex.android.schedulers.AndroidSchedulers;
import update.AbstractUpdateModel;
import update.BaseUpdatePresenter;
import update.UpdateModel;

/**
 * Gets the video's play auth from the server and reports the player's events to it.
 */
public class VideoPresenterImpl extends BaseUpdatePresenter<VideoContract.IPresenter, VideoContract.IView, UpdateModel>
        implements VideoContract.IPresenter {

    @Override
    public UpdateModel createModel() {
        // The video screen adds nothing to the base model, so an empty anonymous
        // AbstractUpdateModel is enough.
        return new AbstractUpdateModel() {
        };
    }

    @Override
    public void loadVideo(String classId) {
        VideoContract.IView view = getView();
        if (view == null) {
            return;
        }
        addSubscription(ApiClient.companion.getInstance().getVideo(view.getContext(), classId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVideoLoaded, this::onVideoError));
    }

    private void onVideoLoaded(com.draranex.train.bean.http.GetVideoResp resp) {
        // The view is read again because it may have been detached while the request was running.
        VideoContract.IView view = getView();
        if (view != null) {
            view.playVideo(resp);
        }
    }

    private void onVideoError(Throwable throwable) {
        VideoContract.IView view = getView();
        // A HandledException is taken as already dealt with and gets no toast; for other errors,
        // String.valueOf turns a null message into the text "null".
        if (view != null && !(throwable instanceof HandledException)) {
            view.showToast(String.valueOf(throwable.getMessage()));
        }
    }

    @Override
    public void reportPlayState(String playUid, int code, int position) {
        VideoContract.IView view = getView();
        if (view == null) {
            return;
        }
        // The empty error consumer keeps RxJava from raising OnErrorNotImplementedException, so a
        // failed report never reaches the user. No observeOn is needed, since neither callback
        // touches the view.
        addSubscription(ApiClient.companion.getInstance().reportVideoEvent(view.getContext(), playUid, code, position)
                .subscribe(ok -> {
                }, throwable -> {
                }));
    }
}
