/*
 * Walks the launch path once and prints it. It ensures the ApiServer is up, sets up
 * LauncherActivity, and taps Agree if the privacy dialog is showing. It then lets 1500 ms of
 * main-looper time pass and takes the next started intent. If there is one, it builds
 * CommWebActivity from that same intent and prints its title text and the URL its WebView last
 * loaded. Nothing is asserted; the printed lines are the result.
 */
package com.draranex.train;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.draranex.train.ui.CommWebActivity;
import com.draranex.train.ui.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The README's start command: the real App and LauncherActivity under Robolectric against the
 * stand-in API server, printing each screen, what it shows and what it opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Called first so the base URL property is set before the app builds its client.
        System.out.println("API server (stand-in): " + Stand.server().baseUrl());
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("Screen up: " + launcher.getClass().getSimpleName());
        // Null when no dialog has been shown, hence the null and isShowing checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView content = dialog.findViewById(R.id.textView_privacy_content);
            System.out.println("It shows the privacy dialog: " + (content == null ? "" : content.getText()));
            System.out.println("Tapping Agree");
            dialog.findViewById(R.id.textView_privacy_agree).performClick();
        }
        // Lets 1500 ms of looper time pass, the same span UpdateTest calls the home timer, so a
        // delayed navigation can fire.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        // This takes the intent off the shadow's queue; null means nothing was started.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next == null) {
            System.out.println("It opens no other screen");
            return;
        }
        System.out.println("Next screen: " + next.getComponent().getShortClassName()
                + " with " + next.getStringExtra("extra_key_url"));
        // Building from the started intent gives the web screen the same extras, including the
        // URL.
        CommWebActivity web = Robolectric.buildActivity(CommWebActivity.class, next).setup().get();
        // Runs 100 ms of queued main-looper work before the views are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView title = web.findViewById(R.id.textView_title_bar_title);
        System.out.println("Screen up: CommWebActivity, title \"" + title.getText() + "\", loading "
                + shadowOf((android.webkit.WebView) web.findViewById(R.id.bridgeWebView_comm_web)).getLastLoadedUrl());
    }
}
