/*
 * Streams the body of an HTTP GET into a file through one shared OkHttp client, and reports
 * progress, success or failure to the caller's listener. download only enqueues the call and
 * returns at once, so every listener callback arrives later. A failed connection, an error status,
 * a read error and a write error all end in onDownloadFailed.
 */
package am.doit.dohome.pro.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a file (the firmware parts) to saveDir/fileName with OkHttp. The listener is called on
 * the OkHttp thread.
 */
public class DownloadUtils {
    private static DownloadUtils downloadUtil;
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * The singleton is created lazily, and synchronized so that two threads cannot each build
     * their own instance and client.
     */
    public static synchronized DownloadUtils get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtils();
        }
        return downloadUtil;
    }

    public void download(String url, final String saveDir, final String fileName, final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, fileName);
                // Try-with-resources closes the response on every path, including the error-status
                // throw below.
                try (Response r = response) {
                    // A non-2xx status becomes an IOException, so it reaches onDownloadFailed
                    // instead of an error page being written to the file.
                    if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                    // contentLength is -1 when the server sends no length. In that case the total
                    // > 0 check below reports no progress, but the download still runs.
                    long total = r.body().contentLength();
                    long sum = 0;
                    byte[] buf = new byte[2048];
                    int len;
                    try (InputStream is = r.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            sum += len;
                            // The percentage uses long arithmetic and integer division. For
                            // example, total 10000 and sum 2048 give 204800 / 10000 = 20.
                            if (total > 0) listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                    // Returning here keeps onDownloadSuccess from also firing. A partly written
                    // file can stay on disk.
                    return;
                }
                listener.onDownloadSuccess(file);
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }
}
