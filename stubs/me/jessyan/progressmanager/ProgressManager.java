// Stand-in for the ProgressManager library (me.jessyan.progressmanager): a small working replacement written from this app's calls.
package me.jessyan.progressmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jessyan.progressmanager.body.ProgressInfo;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Download progress per url: a client built from with(builder) wraps each response body whose
 * request url has listeners, and reports the bytes read to them on the main thread (at most every
 * REFRESH_TIME ms, and once more when the body is fully read).
 */
public class ProgressManager {
    private static final long REFRESH_TIME = 150;
    private static ProgressManager sInstance;

    private final Map<String, List<ProgressListener>> mResponseListeners = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ProgressManager() {
    }

    public static synchronized ProgressManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProgressManager();
        }
        return sInstance;
    }

    public OkHttpClient.Builder with(OkHttpClient.Builder builder) {
        // The stub adds an application interceptor, so counted bytes are those after OkHttp's
        // transparent decompression; ProgressManager adds a network interceptor. Only response
        // bodies are wrapped: the stub has no upload tracking for request bodies.
        return builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                List<ProgressListener> listeners = getListeners(chain.request().url().toString());
                if (listeners == null || response.body() == null) {
                    return response;
                }
                return response.newBuilder().body(new ProgressResponseBody(response.body(), listeners)).build();
            }
        });
    }

    /** The same url as the request will print, so either spelling finds the listeners. */
    private static String key(String url) {
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed == null ? url : parsed.toString();
    }

    private synchronized List<ProgressListener> getListeners(String url) {
        List<ProgressListener> listeners = mResponseListeners.get(key(url));
        return listeners == null ? null : new ArrayList<>(listeners);
    }

    /**
     * Listener lists stay in a plain HashMap with strong references for the life of the singleton;
     * ProgressManager keeps them in a WeakHashMap.
     */
    public synchronized void addResponseListener(String url, ProgressListener listener) {
        List<ProgressListener> listeners = mResponseListeners.get(key(url));
        if (listeners == null) {
            listeners = new ArrayList<>();
            mResponseListeners.put(key(url), listeners);
        }
        listeners.add(listener);
    }

    /** Tells the url's listeners that its transfer failed (read errors reach them only this way). */
    public void notifyOnErorr(String url, final Exception e) {
        List<ProgressListener> listeners = getListeners(url);
        if (listeners == null) {
            return;
        }
        for (final ProgressListener listener : listeners) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(-1, e);
                }
            });
        }
    }

    private class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mDelegate;
        private final List<ProgressListener> mListeners;
        private BufferedSource mSource;

        ProgressResponseBody(ResponseBody delegate, List<ProgressListener> listeners) {
            mDelegate = delegate;
            mListeners = listeners;
        }

        @Override
        public MediaType contentType() {
            return mDelegate.contentType();
        }

        @Override
        public long contentLength() {
            return mDelegate.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (mSource == null) {
                mSource = Okio.buffer(counting(mDelegate.source()));
            }
            return mSource;
        }

        private Source counting(Source source) {
            return new ForwardingSource(source) {
                private long mTotal;
                private long mEach;
                private long mLastReport = System.currentTimeMillis();
                private boolean mDone;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (mDone) {
                        return read;
                    }
                    long now = System.currentTimeMillis();
                    if (read != -1) {
                        mTotal += read;
                        mEach += read;
                    }
                    boolean finish = read == -1 || mTotal == contentLength();
                    if (finish || now - mLastReport >= REFRESH_TIME) {
                        mDone = finish;
                        final ProgressInfo info = new ProgressInfo(mTotal, contentLength(), mEach, now - mLastReport, finish);
                        mEach = 0;
                        mLastReport = now;
                        for (final ProgressListener listener : mListeners) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(info);
                                }
                            });
                        }
                    }
                    return read;
                }
            };
        }
    }
}
