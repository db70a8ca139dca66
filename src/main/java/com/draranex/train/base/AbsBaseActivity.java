/*
 * Base activity that runs the app-update flow and the shared message dialogs for its subclasses.
 * showPackages routes to the UI thread and opens an optional or mandatory update dialog.
 * Confirming checks install permission, then prepareInstaller starts the APK download.
 * DownloadListener forwards progress through postDownloadProgress to handleDownloadProgress, which
 * drives a progress dialog and finally launches the installer. The dialog fields are created once
 * and reused across calls, and onDestroy dismisses them and cuts the listener off from the
 * activity.
 */
package com.draranex.train.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draranex.frame.base.ui.AbsFrameBaseActivity;
import com.draranex.train.R;
import com.draranex.train.bean.Packages;

import common.ApkDownloader;

import kotlin.jvm.internal.Ref;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import update.UpdatePresenter;
import update.UpdateView;

import ui.ApkInstaller;
import ui.Dialogs;

public abstract class AbsBaseActivity<V extends UpdateView<V, P>, P extends UpdatePresenter<P, V, ?>> extends AbsFrameBaseActivity<V, P> implements UpdateView<V, P> {
    public Map<Integer, View> viewCache = new LinkedHashMap();
    /**
     * These five dialogs are never created in this class; onDestroy dismisses whichever of them is
     * non-null.
     */
    public Dialog auxDialogA;
    public Dialog auxDialogB;
    public Dialog auxDialogC;
    public Dialog auxDialogD;
    public Dialog auxDialogE;
    /**
     * Created lazily by prepareInstaller and set back to null in onDestroy; handleDownloadProgress
     * needs it at completion to build the install intent.
     */
    public ApkInstaller apkInstaller;
    /**
     * Created once per activity and never replaced, so progress handling keeps using the Packages
     * from the first download.
     */
    public DownloadListener downloadListener;
    public Dialog forceUpdateDialog;
    public Dialog messageDialog;
    /**
     * Cleared to false on every onResume.
     */
    public boolean pendingRefresh;
    /**
     * Built on the first in-progress update and reused for later updates; the failure and
     * completion branches only dismiss it.
     */
    public ProgressDialog progressDialog;
    public Dialog updateDialog;

    /**
     * Holds the activity through a WeakReference so a running download does not keep a finished
     * activity in memory. Once the reference is cleared or collected, progress reports are
     * dropped.
     */
    public final class DownloadListener implements ApkDownloader.Listener {
        public final WeakReference<AbsBaseActivity<?, ?>> activityRef;
        public Packages updateInfo;

        public DownloadListener(AbsBaseActivity<?, ?> absBaseActivity, Packages updateInfo) {
            this.activityRef = new WeakReference<>(absBaseActivity);
            this.updateInfo = updateInfo;
        }

        /**
         * Called from onDestroy so that any later progress callback finds no activity and does
         * nothing.
         */
        public final void clearActivity() {
            this.activityRef.clear();
        }

        @Override // common.ApkDownloader.Listener
        public void onProgress(final File file, final int progress) {
            // get() returns null after clearActivity or collection, and the update is then
            // silently ignored.
            final AbsBaseActivity<?, ?> absBaseActivity = this.activityRef.get();
            if (absBaseActivity != null) {
                absBaseActivity.postDownloadProgress(this.updateInfo, file, progress);
            }
        }
    }

    /**
     * Progress callbacks may arrive on a download thread, but the dialog and startActivity work
     * must run on the UI thread, so the handling is posted there.
     */
    public final void postDownloadProgress(Packages updateInfo, File file, int progress) {
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AbsBaseActivity.handleDownloadProgress(progress, AbsBaseActivity.this, updateInfo, file);
            }
        });
    }

    // A negative progress means the download failed, 100 or more means it finished.
    public static final void handleDownloadProgress(int progress, AbsBaseActivity<?, ?> absBaseActivity, Packages updateInfo, File file) {
        // On failure with a mandatory update, the force-update dialog is shown again, so the user
        // cannot continue without retrying.
        if (progress < 0) {
            absBaseActivity.dismissProgressDialog();
            absBaseActivity.showToast(R.string.download_fail);
            if (updateInfo.mandatory()) {
                absBaseActivity.showPackages(updateInfo);
            }
        } else if (progress >= 0 && progress < 100) {
            ProgressDialog progressDialog = absBaseActivity.progressDialog;
            if (progressDialog == null) {
                absBaseActivity.progressDialog = Dialogs.progressDialog(absBaseActivity, absBaseActivity.getString(R.string.downloading), progress, false);
            } else {
                progressDialog.setProgress(progress);
            }
            // The dialog may have been dismissed by an earlier failure, so it is shown again if
            // needed.
            if (!absBaseActivity.progressDialog.isShowing()) {
                absBaseActivity.progressDialog.show();
            }
        } else {
            // Reached for 100 or more. A mandatory update reopens the force dialog under the
            // installer, so returning without installing still blocks the screen.
            absBaseActivity.dismissProgressDialog();
            if (updateInfo.mandatory()) {
                absBaseActivity.showPackages(updateInfo);
            }
            ApkInstaller apkInstaller = absBaseActivity.apkInstaller;
            // buildInstallIntent turns the downloaded file into the intent that launches the
            // system installer.
            absBaseActivity.startActivity(apkInstaller.buildInstallIntent(file));
        }
    }

    @Override
    public void openIntent(Intent intent, boolean finishCurrent) {
        try {
            startActivity(intent);
            if (finishCurrent) {
                finish();
            }
        } catch (ActivityNotFoundException e) {
            if (!isLoading()) {
                setInteractionEnabled(true);
            }
            throw e;
        }
    }

    @Override
    public void startIntentForResult(Intent intent, int requestCode, boolean finishCurrent) {
        try {
            setInteractionEnabled(false);
            startActivityForResult(intent, requestCode);
            if (finishCurrent) {
                finish();
            }
        } catch (ActivityNotFoundException unused) {
            if (!isLoading()) {
                setInteractionEnabled(true);
            }
        }
    }

    /**
     * Dismisses the optional dialog, then calls the onUpdateCancelled hook.
     */
    public static final void onUpdateCancelClick(AbsBaseActivity activity, View view) {
        Dialog dialog = activity.updateDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        activity.onUpdateCancelled();
    }

    /**
     * The Packages comes from the clicked view's tag. A click whose tag is not an Packages
     * does nothing.
     */
    public static final void onUpdateConfirmClick(AbsBaseActivity activity, View view) {
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Packages)) {
            Dialog dialog = activity.updateDialog;
            activity.installOrRequestPermission(dialog, (Packages) tag, false);
        }
    }

    /**
     * Same as onUpdateConfirmClick but for the mandatory dialog, which has no cancel handler.
     */
    public static final void onForceUpdateConfirmClick(AbsBaseActivity activity, View view) {
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Packages)) {
            Dialog dialog = activity.forceUpdateDialog;
            activity.installOrRequestPermission(dialog, (Packages) tag, false);
        }
    }

    /**
     * Empty hook, called after the optional update dialog is cancelled; subclasses can override
     * it.
     */
    public void onUpdateCancelled() {
    }

    /**
     * Must run on the UI thread. Each dialog kind is built once with its click handlers and, on
     * later calls, only refreshed with the new Packages; mandatory updates use the force dialog,
     * which gets only a confirm handler.
     */
    public final void showUpdateDialog(final Packages packages) {
        hideLoading();
        if (!packages.mandatory()) {
            if (this.updateDialog == null) {
                this.updateDialog = Dialogs.updateDialog(this, packages, new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        AbsBaseActivity.onUpdateCancelClick(AbsBaseActivity.this, view);
                    }
                }, new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        AbsBaseActivity.onUpdateConfirmClick(AbsBaseActivity.this, view);
                    }
                });
            } else {
                Dialogs.refreshUpdateDialog(this.updateDialog, packages);
            }
        } else if (this.forceUpdateDialog == null) {
            this.forceUpdateDialog = Dialogs.forceUpdateDialog(this, packages, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onForceUpdateConfirmClick(AbsBaseActivity.this, view);
                }
            });
        } else {
            Dialogs.refreshForceUpdateDialog(this.forceUpdateDialog, packages);
        }
        // One of the branches above has just set the matching field, so the dialog shown here is
        // never null.
        if (!packages.mandatory()) {
            Dialog dialog = this.updateDialog;
            dialog.show();
            return;
        }
        Dialog dialog2 = this.forceUpdateDialog;
        dialog2.show();
    }

    @Override
    public void showPackages(final Packages packages) {
        // Calls directly on the main thread and otherwise posts the same work with runOnUiThread.
        if (isMainThread()) {
            showUpdateDialog(packages);
        } else {
            runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    AbsBaseActivity.showUpdateDialogOnUi(AbsBaseActivity.this, packages);
                }
            });
        }
    }

    public static final void showUpdateDialogOnUi(AbsBaseActivity activity, Packages packages) {
        activity.showUpdateDialog(packages);
    }

    public static final void showMessageDialog(final AbsBaseActivity activity, final String message, final int type) {
        // Skipped while the activity is finishing or destroyed, or while an update or progress
        // dialog is up, so a message never covers the update flow. A message dialog that is
        // already showing does not block; its text is updated in place.
        if (activity.isFinishing() || activity.isAnyDialogShowing() || activity.isDestroyed()) {
            return;
        }
        // The ObjectRef lets the click listeners read the dialog that this same call creates or
        // reuses.
        final Ref.ObjectRef objectRef = new Ref.ObjectRef();
        objectRef.element = activity.messageDialog;
        // The first call builds the dialog; later calls reuse it and replace its message and click
        // listener.
        if (((Dialog) objectRef.element) == null) {
            objectRef.element = Dialogs.messageDialog(activity, null, message, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onMessageDialogConfirmClick(objectRef, activity, type, view);
                }
            });
        } else {
            Dialogs.updateMessageDialog((Dialog) objectRef.element, null, message, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onMessageDialogAltClick(objectRef, activity, type, view);
                }
            });
        }
        // Stored so the next message reuses this dialog and onDestroy can dismiss it.
        activity.messageDialog = (Dialog) objectRef.element;
        ((TextView) ((Dialog) objectRef.element).findViewById(R.id.textView_dialog_common_message)).setGravity(Gravity.CENTER);
        // If it is already visible, only the updated text and gravity take effect.
        if (((Dialog) objectRef.element).isShowing()) {
            return;
        }
        ((Dialog) objectRef.element).show();
    }

    /**
     * Dismisses the dialog, then applies the result for the type given when the dialog was shown.
     */
    public static final void onMessageDialogConfirmClick(Ref.ObjectRef dialog, AbsBaseActivity activity, int type, View view) {
        Dialog dialog2 = (Dialog) dialog.element;
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        activity.handleDialogResult(type);
    }

    /**
     * Same as onMessageDialogConfirmClick, without the null check, for a dialog that was reused.
     */
    public static final void onMessageDialogAltClick(Ref.ObjectRef dialog, AbsBaseActivity activity, int type, View view) {
        ((Dialog) dialog.element).dismiss();
        activity.handleDialogResult(type);
    }

    /**
     * Only type 2 closes the activity; for example, showMessage("x", 2) finishes it when the user
     * confirms, while any other type just dismisses the dialog.
     */
    public final void handleDialogResult(int type) {
        if (type == 2) {
            finish();
        }
    }

    @Override
    public void showMessage(final String message, final int type) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AbsBaseActivity.showMessageDialog(AbsBaseActivity.this, message, type);
            }
        });
    }

    /**
     * A short message that does not block the screen; a null or empty message shows nothing.
     */
    public void showMessage(final String message) {
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }
    }

    /**
     * The installer and listener are created once per activity. The flag externalStorage only
     * counts at first creation, and the listener keeps the Packages it was first given.
     */
    public final void prepareInstaller(Packages updateInfo, boolean externalStorage) {
        if (this.apkInstaller == null) {
            this.apkInstaller = new ApkInstaller(this, externalStorage);
        }
        if (this.downloadListener == null) {
            this.downloadListener = new DownloadListener(this, updateInfo);
        }
        ApkInstaller apkInstaller = this.apkInstaller;
        if (apkInstaller != null) {
            apkInstaller.setListener(this.downloadListener);
        }
        ApkInstaller apkInstaller2 = this.apkInstaller;
        if (apkInstaller2 != null) {
            apkInstaller2.download(updateInfo);
        }
    }

    /**
     * On Android 8.0 (API 26) and later without permission to install unknown apps, it shows a
     * toast and opens that settings screen with request code 1025, leaving the update dialog open
     * so the user can confirm again. If no activity handles the settings intent, the exception is
     * ignored. Both click handlers pass false for externalStorage.
     */
    public final void installOrRequestPermission(Dialog dialog, Packages updateInfo, boolean externalStorage) {
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, getString(R.string.does_not_have_install_package_permission), Toast.LENGTH_SHORT).show();
            try {
                startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 1025);
            } catch (Exception unused) {
            }
            return;
        }
        dialog.dismiss();
        prepareInstaller(updateInfo, externalStorage);
    }

    public final void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks only the update, force-update and progress dialogs; the message and aux dialogs are
     * not counted.
     */
    public final boolean isAnyDialogShowing() {
        Dialog dialog = this.updateDialog;
        if (dialog != null) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        Dialog dialog2 = this.forceUpdateDialog;
        if (dialog2 != null) {
            if (dialog2.isShowing()) {
                return true;
            }
        }
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Dismissing every dialog keeps windows from staying attached to the destroyed activity.
        // The listener is cleared and detached so late progress cannot reach this instance, and
        // the installer is dropped so a new activity creates its own.
        super.onDestroy();
        dismissProgressDialog();
        Dialog dialog = this.auxDialogD;
        if (dialog != null) {
            dialog.dismiss();
        }
        Dialog dialog2 = this.auxDialogA;
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        Dialog dialog3 = this.auxDialogB;
        if (dialog3 != null) {
            dialog3.dismiss();
        }
        Dialog dialog4 = this.auxDialogC;
        if (dialog4 != null) {
            dialog4.dismiss();
        }
        Dialog dialog5 = this.auxDialogE;
        if (dialog5 != null) {
            dialog5.dismiss();
        }
        for (Dialog shown : new Dialog[]{this.updateDialog, this.forceUpdateDialog, this.messageDialog}) {
            if (shown != null) {
                shown.dismiss();
            }
        }
        DownloadListener downloadListener = this.downloadListener;
        if (downloadListener != null) {
            downloadListener.clearActivity();
        }
        ApkInstaller apkInstaller = this.apkInstaller;
        if (apkInstaller != null) {
            apkInstaller.setListener(null);
        }
        this.apkInstaller = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, before the interaction check below.
        this.pendingRefresh = false;
        View progressContainer = findViewById(R.id.layout_progress_container);
        // Interaction is turned back on unless the progress container is present and visible.
        if (progressContainer == null || progressContainer.getVisibility() != View.VISIBLE) {
            // Pairs with setInteractionEnabled(false) in startIntentForResult, restoring input
            // when the user returns from the launched activity.
            setInteractionEnabled(true);
        }
    }
}
