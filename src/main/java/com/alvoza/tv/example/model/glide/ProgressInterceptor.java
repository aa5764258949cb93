/*
 * Watches responses whose URL has a "path=" parameter. When the decoded rest of the URL equals a
 * registered path, it swaps in a body that reports the percent read to that path's listener as the
 * body is consumed. Listeners live in a static concurrent map keyed by path, so addListener must
 * come before the request. The map is read again on every read, so removeListener stops reports
 * even mid-download.
 */
package com.alvoza.tv.example.model.glide;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Glide 的 OkHttp 拦截器：请求地址中 "path=" 之后的部分与登记的 path 相同时，
 * 按已读字节 / Content-Length 向该 path 的监听回报下载百分比。
 */
public class ProgressInterceptor implements Interceptor {

    /**
     * One listener per path; adding another for the same path replaces the previous one.
     */
    private static final Map<String, ProgressListener> LISTENER_MAP = new ConcurrentHashMap<>();

    public static void addListener(String path, ProgressListener listener) {
        LISTENER_MAP.put(path, listener);
    }

    public static void removeListener(String path) {
        LISTENER_MAP.remove(path);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Proceeds first: the request is unchanged and only the response body is wrapped.
        Response response = chain.proceed(request);
        String url = request.url().toString();
        int index = url.indexOf("path=");
        if (index < 0 || response.body() == null) {
            return response;
        }
        // Glide / OkHttp 会重新转义地址，所以解码后再比较
        String path = Uri.decode(url.substring(index + 5));
        for (String key : LISTENER_MAP.keySet()) {
            // Keys are decoded too, so a key registered encoded or unencoded matches either form
            // in the URL.
            if (Uri.decode(key).equals(path)) {
                // Rebuilds the URL with the key as it was registered, so the listener gets back
                // its own spelling of the path.
                String reportUrl = url.substring(0, index + 5) + key;
                return response.newBuilder().body(new ProgressResponseBody(reportUrl, key, response.body())).build();
            }
        }
        return response;
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final String url;
        private final String key;
        private final ResponseBody body;
        /**
         * Created on the first source() call and then reused, so the count carries across reads.
         */
        private BufferedSource source;
        private long totalRead;
        private int lastPercent = -1;

        ProgressResponseBody(String url, String key, ResponseBody body) {
            this.url = url;
            this.key = key;
            this.body = body;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            if (source == null) {
                source = Okio.buffer(new ForwardingSource(body.source()) {
                    @Override
                    public long read(Buffer sink, long byteCount) throws IOException {
                        long read = super.read(sink, byteCount);
                        long total = body.contentLength();
                        if (read > 0) {
                            totalRead += read;
                        }
                        // A read of -1 means end of stream and reports 100. With an unknown length
                        // (total -1), reads mid-stream give -1, and nothing is reported. For
                        // example, 512 of 2048 bytes read gives 25.
                        int percent = read == -1 ? 100 : total > 0 ? (int) (totalRead * 100 / total) : -1;
                        ProgressListener listener = LISTENER_MAP.get(key);
                        // lastPercent drops repeats, so the same percent is never reported twice
                        // in a row. Reports run on whatever thread reads the body.
                        if (listener != null && percent >= 0 && percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(url, percent);
                        }
                        return read;
                    }
                });
            }
            return source;
        }
    }
}
