/*
 * Model side of the update check: it fetches package info through the shared ApiClient and
 * delivers it on the Android main thread, exposes the context as a one-shot observable, and keeps
 * the last Packages across state save and restore under a single bundle key.
 */
package update;

import android.content.Context;
import android.os.Bundle;

import com.draranex.train.bean.Packages;

import app.net.ApiClient;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Objects;

import model.BaseModel;

public abstract class AbstractUpdateModel extends BaseModel
        implements UpdateModel {

    public Packages packages;

    @Override
    public Observable<Packages> checkUpdate(boolean normal) {
        ApiClient source = ApiClient.companion.getInstance();
        Context context = getContext();
        // Without a context this throws NullPointerException before any request is built.
        Objects.requireNonNull(context);
        return source
                .checkUpdate(normal, context)
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static final void emitContext(AbstractUpdateModel model, ObservableEmitter<Context> emitter) {
        emitter.onNext(model.getNonNullContext());
        emitter.onComplete();
    }

    public final Context getNonNullContext() {
        Context context = getContext();
        if (context == null) {
            throw new RuntimeException("Context can not be null");
        }
        return context;
    }

    public final Observable<Context> observeContext() {
        // Each subscription reads the context again, emits it once and completes; the
        // missing-context exception reaches the subscriber as an error.
        return Observable.create(emitter -> emitContext(this, emitter));
    }

    @Override
    public void saveState(Bundle bundle) {
        // A null packages writes nothing, so restoring that bundle sets packages back to null.
        if (packages != null) {
            bundle.putParcelable("state_extra_key_packages", packages);
        }
    }

    @Override
    public void restoreState(Context context, Bundle bundle) {
        super.restoreState(context, bundle);
        if (bundle != null) {
            packages = bundle.getParcelable("state_extra_key_packages");
        }
    }

}
