/*
 * Downloads a URL to a file with the shared OkHttp client on a new thread. Progress goes to the
 * listener as whole percentages, only when the value changes. A final 100 follows the closed file.
 * Any failure deletes the file and reports -1.
 */
package common;

import app.net.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file with an OkHttp GET on a background thread and reports the progress, worked out
 * from the Content-Length, to a listener (on that background thread).
 */
public class ApkDownloader {

    /**
     * progress is 0..99 while downloading, 100 once the file is complete and negative on failure.
     */
    public interface Listener {
        void onProgress(File file, int progress);
    }

    // The app's one HTTP client, with its timeouts and host check.
    private final OkHttpClient client = ApiClient.companion.getInstance().httpClient;

    /**
     * Starts the download of url into file; a file already there is replaced. A failed download
     * leaves no file behind.
     */
    public void download(final String url, final File file, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every exception, from HTTP errors to disk errors, ends in the failure
                    // branch.
                    save(url, file, listener);
                } catch (Exception e) {
                    file.delete();
                    listener.onProgress(file, -1);
                    return;
                }
                // Sent only after save has returned, so the streams are already closed.
                listener.onProgress(file, 100);
            }
        }, "apk-download").start();
    }

    private void save(String url, File file, Listener listener) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // Non-2xx responses and a missing body count as failures.
                throw new IOException("HTTP " + response.code());
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // Negative when the server sends no Content-Length.
            long total = body.contentLength();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[8192];
            // FileOutputStream truncates any existing file before writing.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Without a Content-Length the progress stays at 0 until the end.
                    int progress = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgress(file, progress);
                    }
                }
            }
        }
    }
}
