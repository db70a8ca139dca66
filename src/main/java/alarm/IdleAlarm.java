/*
 * Schedules the entry screen to reopen after 30 minutes with a times value attached. Each call
 * reuses one PendingIntent, so a newer alarm replaces the pending one.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import contract.EntryIntent;

/**
 * Schedules the app's entry screen to be opened again after an idle period.
 */
public final class IdleAlarm {
    public static final String EXTRA_KEY_IDLE = "extra_key_idle";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms.
     */
    private static final long IDLE_PERIOD = 30L * 60 * 1000;
    private static final int REQUEST_CODE = 1001;

    private IdleAlarm() {
    }

    /**
     * Sets an inexact alarm that opens the entry intent with "extra_key_idle" = times. A later
     * call replaces the earlier alarm.
     */
    public static void schedule(Context context, long times) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = EntryIntent.Companion.create(context);
        // Needed to start an activity from outside an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_KEY_IDLE, times);
        // A fixed request code and the same intent make this the same PendingIntent each time.
        // FLAG_UPDATE_CURRENT then swaps in the new extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + IDLE_PERIOD, pendingIntent);
    }
}
