package contract;

import update.UpdateView;

/**
 * The splash screen.
 */
public interface LauncherView extends UpdateView<LauncherView, LauncherPresenter> {

    /** Opens the home page once the splash has shown long enough. */
    void scheduleHome();
}
