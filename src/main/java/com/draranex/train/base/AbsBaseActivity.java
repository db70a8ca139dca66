package com.draranex.train.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.draranex.frame.base.ui.AbsFrameBaseActivity;
import com.draranex.train.R;
import com.draranex.train.bean.Packages;

import common.ApkDownloader;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import update.UpdatePresenter;
import update.UpdateView;

import ui.ApkInstaller;
import ui.Dialogs;

/**
 * Base activity for screens that can show update dialogs, download progress with install, and a
 * shared message dialog. It also re-enables interaction when the screen resumes.
 */
public abstract class AbsBaseActivity<V extends UpdateView<V, P>, P extends UpdatePresenter<P, V, ?>> extends AbsFrameBaseActivity<V, P> implements UpdateView<V, P> {
    public Map<Integer, View> viewCache = new LinkedHashMap();
    public Dialog auxDialogA;
    public Dialog auxDialogB;
    public Dialog auxDialogC;
    public Dialog auxDialogD;
    public Dialog auxDialogE;
    public ApkInstaller apkInstaller;
    public DownloadListener downloadListener;
    public Dialog forceUpdateDialog;
    public Dialog messageDialog;
    public boolean pendingRefresh;
    public ProgressDialog progressDialog;
    public Dialog updateDialog;

    /**
     * Holds the activity only weakly, so a running download does not keep a destroyed activity
     * alive. onDestroy clears the reference, and later progress callbacks are then dropped.
     */
    public final class DownloadListener implements ApkDownloader.Listener {
        public final WeakReference<AbsBaseActivity<?, ?>> activityRef;
        public Packages updateInfo;

        public DownloadListener(AbsBaseActivity<?, ?> absBaseActivity, Packages updateInfo) {
            this.activityRef = new WeakReference<>(absBaseActivity);
            this.updateInfo = updateInfo;
        }

        public final void clearActivity() {
            this.activityRef.clear();
        }

        @Override // common.ApkDownloader.Listener
        public void onProgress(final File file, final int i) {
            Intrinsics.checkNotNullParameter(file, "file");
            final AbsBaseActivity<?, ?> absBaseActivity = this.activityRef.get();
            if (absBaseActivity != null) {
                // Progress may arrive off the main thread, so it is handed to
                // postDownloadProgress, which switches to the UI thread.
                absBaseActivity.postDownloadProgress(this.updateInfo, file, i);
            }
        }
    }

    public final void postDownloadProgress(Packages updateInfo, File file, int i) {
        final AbsBaseActivity<V, P> absBaseActivity = this;
        final Packages updateInfo2 = updateInfo;
        final File file2 = file;
        final int i2 = i;
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AbsBaseActivity.handleDownloadProgress(i2, absBaseActivity, updateInfo2, file2);
            }
        });
    }

    // A negative progress means the download failed, 100 or more means it finished.
    public static final void handleDownloadProgress(int i, AbsBaseActivity<?, ?> absBaseActivity, Packages updateInfo, File file) {
        Intrinsics.checkNotNullParameter(absBaseActivity, "this$0");
        Intrinsics.checkNotNullParameter(updateInfo, "$packages");
        Intrinsics.checkNotNullParameter(file, "$file");
        if (i < 0) {
            absBaseActivity.dismissProgressDialog();
            absBaseActivity.showToast(R.string.download_fail);
            // For a mandatory update the force dialog comes back after a failed download, so the
            // user cannot get past it.
            if (updateInfo.mandatory()) {
                absBaseActivity.showPackages(updateInfo);
            }
        } else if (i >= 0 && i < 100) {
            ProgressDialog progressDialog = absBaseActivity.progressDialog;
            // The progress dialog is created on the first progress report and reused for every
            // later one.
            if (progressDialog == null) {
                absBaseActivity.progressDialog = Dialogs.progressDialog(absBaseActivity, absBaseActivity.getString(R.string.downloading), i, false);
            } else {
                Intrinsics.checkNotNull(progressDialog);
                progressDialog.setProgress(i);
            }
            ProgressDialog progressDialog2 = absBaseActivity.progressDialog;
            Intrinsics.checkNotNull(progressDialog2);
            if (!progressDialog2.isShowing()) {
                ProgressDialog progressDialog3 = absBaseActivity.progressDialog;
                Intrinsics.checkNotNull(progressDialog3);
                progressDialog3.show();
            }
        } else {
            absBaseActivity.dismissProgressDialog();
            // A finished mandatory download shows the force dialog again before the installer
            // starts, so it is still up if the installer is left.
            if (updateInfo.mandatory()) {
                absBaseActivity.showPackages(updateInfo);
            }
            ApkInstaller apkInstaller = absBaseActivity.apkInstaller;
            Intrinsics.checkNotNull(apkInstaller);
            absBaseActivity.startActivity(apkInstaller.buildInstallIntent(file));
        }
    }

    /**
     * This method does not disable interaction itself. If no activity handles the intent,
     * interaction is re-enabled unless loading is shown, and the exception is still rethrown.
     */
    @Override
    public void openIntent(Intent intent, boolean z) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            startActivity(intent);
            if (z) {
                finish();
            }
        } catch (ActivityNotFoundException e) {
            if (!isLoading()) {
                setInteractionEnabled(true);
            }
            throw e;
        }
    }

    /**
     * Interaction stays disabled while the other screen is open, and onResume turns it back on.
     * Unlike openIntent, a missing handler is swallowed here.
     */
    @Override
    public void startIntentForResult(Intent intent, int i, boolean z) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            setInteractionEnabled(false);
            startActivityForResult(intent, i);
            if (z) {
                finish();
            }
        } catch (ActivityNotFoundException unused) {
            if (!isLoading()) {
                setInteractionEnabled(true);
            }
        }
    }

    public static final void onUpdateCancelClick(AbsBaseActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Dialog dialog = this$0.updateDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        this$0.onUpdateCancelled();
    }

    /**
     * The Packages comes from the clicked view's tag. A click whose tag is not an Packages
     * does nothing.
     */
    public static final void onUpdateConfirmClick(AbsBaseActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Packages)) {
            Dialog dialog = this$0.updateDialog;
            Intrinsics.checkNotNull(dialog);
            this$0.installOrRequestPermission(dialog, (Packages) tag, false);
        }
    }

    public static final void onForceUpdateConfirmClick(AbsBaseActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Object tag = view.getTag();
        if (tag != null && (tag instanceof Packages)) {
            Dialog dialog = this$0.forceUpdateDialog;
            Intrinsics.checkNotNull(dialog);
            this$0.installOrRequestPermission(dialog, (Packages) tag, false);
        }
    }

    public void onUpdateCancelled() {
    }

    /**
     * Each dialog is built once and refreshed with new data on later calls. A mandatory update
     * uses the force dialog, which has no cancel listener. Must run on the main thread.
     */
    public final void showUpdateDialog(final Packages packages) {
        final AbsBaseActivity<V, P> absBaseActivity;
        AbsBaseActivity<V, P> absBaseActivity2;
        hideLoading();
        if (!packages.mandatory()) {
            if (this.updateDialog == null) {
                absBaseActivity2 = this;
                this.updateDialog = Dialogs.updateDialog(this, packages, new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        AbsBaseActivity.onUpdateCancelClick(absBaseActivity2, view);
                    }
                }, new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public final void onClick(View view) {
                        AbsBaseActivity.onUpdateConfirmClick(absBaseActivity2, view);
                    }
                });
            } else {
                Intrinsics.checkNotNull(this.updateDialog);
                Dialogs.refreshUpdateDialog(this.updateDialog, packages);
            }
        } else if (this.forceUpdateDialog == null) {
            absBaseActivity = this;
            this.forceUpdateDialog = Dialogs.forceUpdateDialog(this, packages, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onForceUpdateConfirmClick(absBaseActivity, view);
                }
            });
        } else {
            Intrinsics.checkNotNull(this.forceUpdateDialog);
            Dialogs.refreshForceUpdateDialog(this.forceUpdateDialog, packages);
        }
        if (!packages.mandatory()) {
            Dialog dialog = this.updateDialog;
            Intrinsics.checkNotNull(dialog);
            dialog.show();
            return;
        }
        Dialog dialog2 = this.forceUpdateDialog;
        Intrinsics.checkNotNull(dialog2);
        dialog2.show();
    }

    @Override
    public void showPackages(final Packages packages) {
        Intrinsics.checkNotNullParameter(packages, "packages");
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

    public static final void showUpdateDialogOnUi(AbsBaseActivity this$0, Packages packages) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter(packages, "$packages");
        this$0.showUpdateDialog(packages);
    }

    /**
     * The message is dropped, not queued, while the activity is finishing or destroyed, or while
     * an update or progress dialog is showing.
     */
    public static final void showMessageDialog(final AbsBaseActivity this$0, final String message, final int i) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        if (this$0.isFinishing() || this$0.isAnyDialogShowing() || this$0.isDestroyed()) {
            return;
        }
        // The ObjectRef lets the click handler reach the dialog that is created in the same
        // statement as the handler.
        final Ref.ObjectRef objectRef = new Ref.ObjectRef();
        objectRef.element = this$0.messageDialog;
        if (((Dialog) objectRef.element) == null) {
            objectRef.element = Dialogs.messageDialog(this$0, null, message, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onMessageDialogConfirmClick(objectRef, this$0, i, view);
                }
            });
        } else {
            Dialogs.updateMessageDialog((Dialog) objectRef.element, null, message, new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AbsBaseActivity.onMessageDialogAltClick(objectRef, this$0, i, view);
                }
            });
        }
        this$0.messageDialog = (Dialog) objectRef.element;
        ((TextView) ((Dialog) objectRef.element).findViewById(R.id.textView_dialog_common_message)).setGravity(17);
        if (((Dialog) objectRef.element).isShowing()) {
            return;
        }
        ((Dialog) objectRef.element).show();
    }

    public static final void onMessageDialogConfirmClick(Ref.ObjectRef dialog, AbsBaseActivity this$0, int i, View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Dialog dialog2 = (Dialog) dialog.element;
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        this$0.handleDialogResult(i);
    }

    public static final void onMessageDialogAltClick(Ref.ObjectRef dialog, AbsBaseActivity this$0, int i, View view) {
        Intrinsics.checkNotNullParameter(dialog, "$dialog");
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ((Dialog) dialog.element).dismiss();
        this$0.handleDialogResult(i);
    }

    /**
     * Only result 2 closes the activity. Any other value only dismisses the dialog.
     */
    public final void handleDialogResult(int i) {
        if (i == 2) {
            finish();
        }
    }

    @Override
    public void showMessage(final String str, final int i) {
        // A null or empty message is ignored. Otherwise it is always posted, even when already on
        // the UI thread.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                AbsBaseActivity.showMessageDialog(AbsBaseActivity.this, str, i);
            }
        });
    }

    /**
     * A short message that does not block the screen; a null or empty message shows nothing.
     */
    public void showMessage(final String str) {
        if (!TextUtils.isEmpty(str)) {
            showToast(str);
        }
    }

    /**
     * The installer and listener are created once per activity. The flag z only counts at first
     * creation, and the listener keeps the Packages it was first given.
     */
    public final void prepareInstaller(Packages updateInfo, boolean z) {
        if (this.apkInstaller == null) {
            this.apkInstaller = new ApkInstaller(this, z);
        }
        if (this.downloadListener == null) {
            this.downloadListener = new DownloadListener(this, updateInfo);
        }
        ApkInstaller apkInstaller = this.apkInstaller;
        if (apkInstaller != null) {
            DownloadListener downloadListener = this.downloadListener;
            Intrinsics.checkNotNull(downloadListener);
            apkInstaller.setListener(downloadListener);
        }
        ApkInstaller apkInstaller2 = this.apkInstaller;
        if (apkInstaller2 != null) {
            apkInstaller2.download(updateInfo);
        }
    }

    /**
     * From API 26 on, the user must allow installs from this app. Until then the dialog stays
     * open, so it can be tapped again after visiting the settings screen (request 1025). A failure
     * to open settings is ignored.
     */
    public final void installOrRequestPermission(Dialog dialog, Packages updateInfo, boolean z) {
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(this, getString(R.string.does_not_have_install_package_permission), 0).show();
            try {
                startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 1025);
            } catch (Exception unused) {
            }
            return;
        }
        dialog.dismiss();
        prepareInstaller(updateInfo, z);
    }

    public final void dismissProgressDialog() {
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Only the update, force update and progress dialogs count. The message dialog and the aux
     * dialogs do not.
     */
    public final boolean isAnyDialogShowing() {
        Dialog dialog = this.updateDialog;
        if (dialog != null) {
            Intrinsics.checkNotNull(dialog);
            if (dialog.isShowing()) {
                return true;
            }
        }
        Dialog dialog2 = this.forceUpdateDialog;
        if (dialog2 != null) {
            Intrinsics.checkNotNull(dialog2);
            if (dialog2.isShowing()) {
                return true;
            }
        }
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            Intrinsics.checkNotNull(progressDialog);
            if (progressDialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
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
        // Detaching the listener and dropping the installer stops download callbacks from reaching
        // this destroyed activity.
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
        this.pendingRefresh = false;
        View findViewById = findViewById(R.id.layout_progress_container);
        // 0 is View.VISIBLE. Interaction is turned back on unless the progress container is
        // present and visible.
        if (findViewById == null || findViewById.getVisibility() != 0) {
            setInteractionEnabled(true);
        }
    }
}
