package update;

import com.draranex.train.bean.Packages;

import io.reactivex.Observable;

import model.IModel;

/**
 * 更新数据
 */
public interface UpdateModel extends IModel {

    /**
     * 更新检查
     */
    Observable<Packages> checkUpdate(boolean force);

}
