/*
 * Defines the numeric error codes shared by the app and its servers, and maps a code to a
 * localized message from the string resources. Codes from -40001 to -40007 come from the server's
 * error object, -1 marks a request that got no response, and every other code falls back to one
 * generic failure text.
 */
package com.alvoza.tv.example.http;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.R;

/**
 * Error codes shared with the servers, and their messages.
 */
public class HttpError {
    /**
     * Reported by HttpRequest when the call fails before any response arrives.
     */
    public static final int ERROR_NETWORK = -1;
    /**
     * Reported by HttpRequest when a 200 body is not the expected JSON.
     */
    public static final int ERROR_BAD_JSON = -40000;
    public static final int ERROR_SESSION_INVALID = -40001;
    public static final int ERROR_BAD_PARAMS = -40002;
    public static final int ERROR_BAD_SIGN = -40003;
    public static final int ERROR_CODE_NOT_FOUND = -40004;
    public static final int ERROR_LOGIN_FAILED = -40005;
    public static final int ERROR_REFRESH_REFUSED = -40006;
    public static final int ERROR_FILE_NOT_FOUND = -40007;

    /**
     * Needs the application context to resolve the text. For example, status 500 has no case of
     * its own and gets the http_request_failed string.
     */
    public static String toString(int code) {
        int resId;
        switch (code) {
            case ERROR_NETWORK:
                resId = R.string.http_error_network;
                break;
            case ERROR_SESSION_INVALID:
                resId = R.string.http_error_session_invalid;
                break;
            case ERROR_BAD_PARAMS:
                resId = R.string.http_error_bad_params;
                break;
            case ERROR_BAD_SIGN:
                resId = R.string.http_error_bad_sign;
                break;
            case ERROR_CODE_NOT_FOUND:
                resId = R.string.http_error_code_not_found;
                break;
            case ERROR_LOGIN_FAILED:
                resId = R.string.http_error_login_failed;
                break;
            case ERROR_REFRESH_REFUSED:
                resId = R.string.http_error_refresh_refused;
                break;
            case ERROR_FILE_NOT_FOUND:
                resId = R.string.http_error_file_not_found;
                break;
            default:
                // 其他错误码（含 -40000 和 HTTP 状态码）
                resId = R.string.http_request_failed;
                break;
        }
        return AppApplication.getContext().getString(resId);
    }
}
