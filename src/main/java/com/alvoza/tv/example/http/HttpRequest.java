/*
 * Sends JSON, query-string and form requests through one shared OkHttp client and turns each reply
 * into listener callbacks. Each request reports onStart first. The body of a 200 reply is then
 * parsed: result true yields the "data" part as text, and result false yields the server's code
 * and message. Transport failures, other statuses and unparsable bodies become onFailure. OkHttp
 * answers on its own threads, so every callback is posted to the main looper.
 */
package com.alvoza.tv.example.http;

import android.os.Handler;
import android.os.Looper;

import com.alvoza.tv.example.api.APIInfo;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous requests. Responses are {"result":true,"data":...} or
 * {"result":false,"error":{"code":..,"msg":..}}; callbacks run on the main thread.
 */
public class HttpRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Shared by all instances. Posting through it keeps the callbacks in posting order, so onStart
     * runs before the result.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnHttpRequestListener listener;

    public void setOnHttpRequestListener(OnHttpRequestListener listener) {
        this.listener = listener;
    }

    /**
     * The body is the params' JSON, or "{}" when the APIInfo has none.
     */
    public void postJson(APIInfo apiInfo) {
        send(new Request.Builder()
                .url(apiInfo.url())
                .post(RequestBody.create(JSON, apiInfo.params()))
                .build());
    }

    /**
     * HttpUrl encodes each key and value as it is appended, so callers pass them unencoded.
     */
    public void get(String url, Map<String, String> params) {
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        send(new Request.Builder().url(builder.build()).get().build());
    }

    public void post(String url, Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue());
        }
        send(new Request.Builder().url(url).post(form.build()).build());
    }

    private void send(Request request) {
        // Captured once so that every callback for this request reports the same URL.
        final String url = request.url().toString();
        // 以发出请求时的监听为准
        final OnHttpRequestListener l = listener;
        deliver(() -> l.onStart(url), l);

        OkhttpUtil.getUnsafeOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No HTTP status exists here, so httpErrorCode is -1 and the exception text
                // becomes the message.
                deliver(() -> l.onFailure(url, -1, HttpError.ERROR_NETWORK, e.getMessage()), l);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int status = response.code();
                // The body is read before the status check; string() consumes and closes it on
                // every path.
                String body = response.body().string();
                if (status != 200) {
                    // For a non-200 status the status doubles as the error code, and the HTTP
                    // reason phrase becomes the message.
                    deliver(() -> l.onFailure(url, status, status, response.message()), l);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(body);
                    // A missing "result" counts as false. A false result without an "error" object
                    // or an integer "code" throws and is reported as ERROR_BAD_JSON.
                    if (json.optBoolean("result")) {
                        Object data = json.opt("data");
                        // When "data" is absent, the listener still gets JSON text: "{}".
                        String result = data != null ? data.toString() : "{}";
                        deliver(() -> l.onSuccess(url, result), l);
                    } else {
                        JSONObject error = json.getJSONObject("error");
                        int code = error.getInt("code");
                        String msg = error.optString("msg");
                        deliver(() -> l.onFailure(url, status, code, msg), l);
                    }
                } catch (JSONException e) {
                    deliver(() -> l.onFailure(url, status, HttpError.ERROR_BAD_JSON, e.getMessage()), l);
                }
            }
        });
    }

    /**
     * With no listener the callback is dropped instead of posted.
     */
    private static void deliver(Runnable callback, OnHttpRequestListener l) {
        if (l != null) {
            mainHandler.post(callback);
        }
    }
}
