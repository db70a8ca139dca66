/*
 * The constructor builds everything: it formats the consent text, makes the link part clickable
 * and wires both buttons, while show only displays the dialog. A tap on the link passes policyUrl
 * to OnLinkClickListener. Each button dismisses the dialog first and then calls OnResultListener.
 * A null listener makes its tap do nothing more.
 */
package dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.draranex.train.R;

/**
 * Privacy consent asked at first launch. The consent text holds a link to the policy; the dialog
 * cannot be cancelled, only answered with agree or disagree.
 */
public class PrivacyDialog {

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }

    public interface OnResultListener {
        void onAgree();

        void onDisagree();
    }

    private final Dialog dialog;

    public PrivacyDialog(Activity activity, final String policyUrl, final OnLinkClickListener linkListener, final OnResultListener resultListener) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_privacy);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout draw its own shape instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // The link text is put into the consent text and made clickable there.
        String link = activity.getString(R.string.privacy_link);
        String content = activity.getString(R.string.privacy_content, link);
        SpannableString text = new SpannableString(content);
        // The span starts at the first occurrence of link and runs for link.length() characters;
        // for example, start 12 with a 6-character link covers 12 to 18.
        int start = content.indexOf(link);
        // The color is resolved once here, so updateDrawState does not look it up on every draw.
        final int linkColor = ContextCompat.getColor(activity, R.color.orange);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (linkListener != null) {
                    linkListener.onLinkClick(policyUrl);
                }
            }

            // This replaces the default link look, which would use the theme's link color with an
            // underline.
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(linkColor);
                ds.setUnderlineText(false);
            }
        }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView contentView = dialog.findViewById(R.id.textView_privacy_content);
        contentView.setText(text);
        // Without LinkMovementMethod, the TextView never routes taps to the ClickableSpan.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the box that would otherwise be drawn over the link while
        // it is pressed.
        contentView.setHighlightColor(Color.TRANSPARENT);

        dialog.findViewById(R.id.textView_privacy_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so whatever the listener opens
                // or finishes does not happen under a dialog that is still showing.
                dialog.dismiss();
                if (resultListener != null) {
                    resultListener.onAgree();
                }
            }
        });
        dialog.findViewById(R.id.textView_privacy_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (resultListener != null) {
                    resultListener.onDisagree();
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
