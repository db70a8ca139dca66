/*
 * BasePresenter calls restoreState from onViewCreated and saveState from its own saveState.
 */
package model;

import android.content.Context;
import android.os.Bundle;

/**
 * A presenter's data side. It gets its context when the view is created.
 */
public interface IModel {

    Context getContext();

    void restoreState(Context context, Bundle bundle);

    void saveState(Bundle bundle);
}
