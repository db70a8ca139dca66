/*
 * restoreState keeps only the application context, so the model never holds the activity.
 * getContext is null until restoreState runs, and saveState writes nothing.
 */
package model;

import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the application context that restoreState hands over.
 */
public abstract class BaseModel implements IModel {

    private Context context;

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void restoreState(Context context, Bundle bundle) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    @Override
    public void saveState(Bundle bundle) {
    }
}
