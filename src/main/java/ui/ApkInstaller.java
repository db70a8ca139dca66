/*
 * Owns one ApkDownloader and a downloading flag. download builds the target file name from the
 * version, starts the downloader, and passes each progress report to whichever listener is set at
 * that moment. The flag clears once a report is below 0 or at 100, so the next download can start.
 * buildInstallIntent then turns the finished file into a content URI that the system installer can
 * read.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.draranex.train.bean.Packages;

import java.io.File;

import common.ApkDownloader;

/**
 * Downloads the APK of an update and builds the intent that opens the system installer on it.
 * Progress goes to the listener set last; with none set, reports are dropped.
 */
public class ApkInstaller {
    private static final String AUTHORITY = "com.draranex.train.fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    // The application context, so a running download does not hold the activity.
    private final Context context;
    private final boolean externalStorage;
    private final ApkDownloader downloader = new ApkDownloader();
    /**
     * Volatile, so a listener set on one thread is seen by progress reports that may arrive on
     * another.
     */
    private volatile ApkDownloader.Listener listener;
    /**
     * Volatile for the same reason; it is true from the start of download until a final report.
     */
    private volatile boolean downloading;

    /**
     * externalStorage true keeps the APK in the app's external files (Download) dir, false in its
     * cache dir.
     */
    public ApkInstaller(Activity activity, boolean externalStorage) {
        this.context = activity.getApplicationContext();
        this.externalStorage = externalStorage;
    }

    public void setListener(ApkDownloader.Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts downloading packages.getUrl() into train-<versionName>.apk. A call while a download
     * runs is ignored.
     */
    public void download(Packages packages) {
        if (downloading) {
            return;
        }
        downloading = true;
        // versionName "2.3.1" gives train-2.3.1.apk, so the same version always maps to the same
        // file.
        File file = new File(getApkDir(), "train-" + packages.getVersionName() + ".apk");
        downloader.download(packages.getUrl(), file, new ApkDownloader.Listener() {
            @Override
            public void onProgress(File file, int progress) {
                // Below 0 is taken as the end of a failed download, and 100 or more as done;
                // either ends the run. Reports of 40 then 100 clear the flag only at 100.
                if (progress < 0 || progress >= 100) {
                    downloading = false;
                }
                // The listener is read once into a local, so a setListener(null) between the check
                // and the call cannot cause a NullPointerException.
                ApkDownloader.Listener current = listener;
                if (current != null) {
                    current.onProgress(file, progress);
                }
            }
        });
    }

    public Intent buildInstallIntent(File file) {
        // The authority must match the manifest's FileProvider and the APK directory must be under
        // its paths, or this throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // The read grant lets the installer open the URI, and NEW_TASK lets the intent start from
        // a non-activity context such as the one kept here.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private File getApkDir() {
        if (externalStorage) {
            // getExternalFilesDir returns null when external storage is unavailable, and the cache
            // dir is used instead.
            File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                return dir;
            }
        }
        return context.getCacheDir();
    }
}
