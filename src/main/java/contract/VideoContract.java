/*
 * IView plays a GetVideoResp; IPresenter loads a video by class id and reports player events
 * tagged with a playUid. Both extend the update contracts, which adds the update check.
 */
package contract;

import com.draranex.train.bean.http.GetVideoResp;

import update.UpdateModel;
import update.UpdatePresenter;
import update.UpdateView;

/**
 * The course video screen.
 */
public interface VideoContract {

    interface IView extends UpdateView<IView, IPresenter> {
        void playVideo(GetVideoResp info);
    }

    interface IPresenter extends UpdatePresenter<IPresenter, IView, UpdateModel> {
        void loadVideo(String classId);

        /** Reports a player event code with its position in seconds. */
        void reportPlayState(String playUid, int code, int position);
    }
}
