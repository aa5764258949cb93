package com.alvoza.tv.example.http;

/**
 * Callbacks of HttpRequest, all delivered on the main thread.
 */
public interface OnHttpRequestListener {

    void onStart(String url);

    /**
     * @param result the "data" of the response as JSON text ("{}" when the server sent none)
     */
    void onSuccess(String url, String result);

    /**
     * @param httpErrorCode HTTP status, or -1 when no response arrived
     * @param errorCode     server error code, HTTP status, or an HttpError constant
     */
    void onFailure(String url, int httpErrorCode, int errorCode, String errorMsg);
}
