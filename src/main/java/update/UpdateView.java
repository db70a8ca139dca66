package update;

import android.content.Intent;

import com.draranex.train.bean.Packages;

import view.IView;

/**
 * 有更新数据
 * @see UpdatePresenter
 */
public interface UpdateView<This extends UpdateView<This, P>, P extends UpdatePresenter<P, This, ?>> extends IView<This, P> {

    /**
     * Receives each successful update check result, whatever packages the model emitted.
     */
    void showPackages(Packages packages);

    void openIntent(Intent i, boolean isService);

    void startIntentForResult(Intent i, int requestCode, boolean isService);

    /**
     * 显示消息
     */
    void showMessage(String message, int type);
}
