/*
 * View contract for the update flow: it shows package info, opens intents and can finish the
 * current screen, and shows messages whose type the presenter picks.
 */
package update;

import android.content.Intent;

import com.draranex.train.bean.Packages;

import view.IView;

/**
 * 有更新数据
 * @see UpdatePresenter
 */
public interface UpdateView<This extends UpdateView<This, P>, P extends UpdatePresenter<P, This, ?>> extends IView<This, P> {

    void showPackages(Packages packages);

    void openIntent(Intent intent, boolean finishCurrent);

    void startIntentForResult(Intent intent, int requestCode, boolean finishCurrent);

    /**
     * 显示消息
     */
    void showMessage(String message, int type);
}
