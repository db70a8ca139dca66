/*
 * Builds the app's dialogs. Every dialog except the progress one comes from createDialog, which
 * puts a layout into a title-less dialog with a clear window. The two update dialogs share
 * dialog_update and differ only in what they hide and whether they can be cancelled. The message
 * dialog uses dialog_common_message with its cancel button hidden. Each builder wires its fixed
 * listeners once and then fills the data through its refresh or update method. Those methods touch
 * only the texts, the confirm tag or the confirm listener, so calling them again on a dialog that
 * is showing changes just that data.
 */
package ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.draranex.train.R;
import com.draranex.train.bean.Packages;

/**
 * Builds the app's dialogs: download progress, optional and mandatory update, and the common
 * message dialog. The builders do not show the dialogs; the refresh methods put new data into a
 * dialog built before, so one dialog can be reused.
 */
public final class Dialogs {

    private Dialogs() {
    }

    /**
     * Horizontal progress from 0 to 100.
     */
    public static ProgressDialog progressDialog(Context context, String title, final int progress, boolean cancelable) {
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 makes progress a percentage; ProgressBar clamps values outside 0 to
        // 100.
        dialog.setMax(100);
        dialog.setTitle(title);
        // cancelable lets the back key close it; a tap outside never does.
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        // A progress set before the dialog has started is not shown, so the first value is put in
        // when it first shows.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The listener is removed after the first show, so a later show after a hide keeps
                // the current progress instead of falling back to the build-time value.
                dialog.setOnShowListener(null);
                // progress is the value captured when the dialog was built; later values have to
                // be set on the dialog directly.
                dialog.setProgress(progress);
            }
        });
        return dialog;
    }

    /**
     * Optional update: version, description, cancel and confirm. The confirm button carries the
     * packages as its tag, which the click handler reads.
     */
    public static Dialog updateDialog(Activity activity, Packages packages, View.OnClickListener cancelListener, View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(activity, R.layout.dialog_update);
        // A tap outside does nothing, but the back key still closes this dialog because it stays
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.textView_dialog_update_cancel).setOnClickListener(cancelListener);
        dialog.findViewById(R.id.textView_dialog_update_confirm).setOnClickListener(confirmListener);
        ((TextView) dialog.findViewById(R.id.textView_dialog_update_description)).setMovementMethod(new ScrollingMovementMethod());
        // The first fill goes through the refresh method, so the built dialog and a refreshed one
        // show the same fields.
        refreshUpdateDialog(dialog, packages);
        return dialog;
    }

    public static void refreshUpdateDialog(Dialog dialog, Packages packages) {
        Context context = dialog.getContext();
        ((TextView) dialog.findViewById(R.id.textView_dialog_update_version)).setText(context.getString(R.string.update_dialog_version, packages.getVersionName()));
        ((TextView) dialog.findViewById(R.id.textView_dialog_update_description)).setText(packages.getDescription());
        // The tag is replaced on every refresh, so the confirm handler always reads the packages
        // shown last.
        dialog.findViewById(R.id.textView_dialog_update_confirm).setTag(packages);
    }

    /**
     * Mandatory update: like the optional one but without the cancel button, and back or a tap
     * outside does not close it.
     */
    public static Dialog forceUpdateDialog(Activity activity, Packages packages, View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(activity, R.layout.dialog_update);
        // Not cancelable, so the back key cannot close it; only the confirm listener can.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.textView_dialog_update_cancel).setVisibility(View.GONE);
        // The divider is hidden with the cancel button, so confirm stands alone without a
        // separator.
        dialog.findViewById(R.id.view_dialog_update_button_divider).setVisibility(View.GONE);
        dialog.findViewById(R.id.textView_dialog_update_confirm).setOnClickListener(confirmListener);
        ((TextView) dialog.findViewById(R.id.textView_dialog_update_description)).setMovementMethod(new ScrollingMovementMethod());
        refreshForceUpdateDialog(dialog, packages);
        return dialog;
    }

    public static void refreshForceUpdateDialog(Dialog dialog, Packages packages) {
        // The mandatory dialog shows the same fields as the optional one, so its refresh simply
        // reuses that method.
        refreshUpdateDialog(dialog, packages);
    }

    /**
     * A message with one confirm button. It cannot be cancelled, so the confirm action always runs.
     * The layout has no title view; the title only names the window.
     */
    public static Dialog messageDialog(Activity activity, String title, String message, View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(activity, R.layout.dialog_common_message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Confirm is the only way out; the dialog never dismisses itself, so closing it is the
        // confirm listener's job.
        dialog.findViewById(R.id.textView_dialog_common_cancel).setVisibility(View.GONE);
        updateMessageDialog(dialog, title, message, confirmListener);
        return dialog;
    }

    public static void updateMessageDialog(Dialog dialog, String title, String message, View.OnClickListener confirmListener) {
        // A null or empty title leaves the previous window title in place, so an update with no
        // title keeps the old one.
        if (!TextUtils.isEmpty(title)) {
            dialog.setTitle(title);
        }
        ((TextView) dialog.findViewById(R.id.textView_dialog_common_message)).setText(message);
        // The confirm listener is replaced on each update, so only the latest one runs.
        dialog.findViewById(R.id.textView_dialog_common_confirm).setOnClickListener(confirmListener);
    }

    // A dialog without the platform title, showing only the layout on a clear background.
    private static Dialog createDialog(Context context, @LayoutRes int layoutId) {
        Dialog dialog = new Dialog(context);
        // The feature has to be requested before setContentView, or the platform throws
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutId);
        Window window = dialog.getWindow();
        if (window != null) {
            // The clear background lets the layout's own shape show instead of the default dialog
            // frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
