/*
 * Resolves a process name by pid so start-up code can tell this app's processes apart. It tries
 * three sources in turn. The first, for the own pid from API 28, is Application.getProcessName.
 * Next comes the first argument in /proc/<pid>/cmdline, then the ActivityManager's running process
 * list. Null means every source failed.
 */
package common;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Finds the name of a process of this app, so start-up code can tell the main process apart.
 */
public final class ProcessUtils {
    public static final ProcessUtils instance = new ProcessUtils();

    private ProcessUtils() {
    }

    /**
     * Returns the process name of pid, or null when it cannot be found.
     */
    public String getProcessName(int pid) {
        // The platform knows the own process name from API 28 on.
        if (pid == Process.myPid() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = Application.getProcessName();
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        // Reached for other pids, older releases, or an empty platform answer.
        String name = readCmdline(pid);
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        // The last source, which needs an application context found by reflection.
        return fromActivityManager(pid);
    }

    /**
     * The first NUL-terminated part of /proc/<pid>/cmdline.
     */
    private String readCmdline(int pid) {
        String path = pid == Process.myPid() ? "/proc/self/cmdline" : "/proc/" + pid + "/cmdline";
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // A single read of at most 256 bytes, so a longer name is cut off.
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            if (length <= 0) {
                return null;
            }
            int end = 0;
            // Arguments are NUL-separated, so scanning to the first zero byte keeps only the
            // process name.
            while (end < length && buffer[end] != 0) {
                end++;
            }
            // Trimmed because the first argument can end in padding spaces.
            return new String(buffer, 0, end, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private String fromActivityManager(int pid) {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        // Null when no listed process has this pid.
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * The app context, taken from the framework since callers pass none.
     */
    private Context currentApplication() {
        try {
            // ActivityThread.currentApplication is static, hence invoke(null). Any reflection
            // failure, or a non-Context result, gives null.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Exception e) {
            return null;
        }
    }
}
