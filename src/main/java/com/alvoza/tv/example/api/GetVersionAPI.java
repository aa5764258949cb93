/*
 * Asks the device for its version with the "getversion" method on "/oneapi/sys". version() posts
 * apiInfo with the default empty parameter map. httpListener returns the "version" string to
 * OnVersionListener, or ERROR_BAD_JSON when the reply is not JSON or lacks that key.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVersionAPI extends BaseAPI {

    private static final String TAG = "GetVersionAPI";

    private OnVersionListener listener;

    public GetVersionAPI(UserInfo userInfo) {
        // The address and session come from userInfo through the BaseAPI constructor.
        super(userInfo, "/oneapi/sys", "getversion");
    }

    public GetVersionAPI listener(OnVersionListener listener) {
        this.listener = listener;
        return this;
    }

    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {
        @Override
        public void onStart(String url) {
            if (listener != null)
                listener.onStart(apiInfo);
        }

        @Override
        public void onSuccess(String url, String response) {
            try {
                // Unlike onStart and onFailure, this path calls the listener without a null check.
                JSONObject json = new JSONObject(response);
                String version = json.getString("version");
                listener.onSuccess(apiInfo, version);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON,
                        getString(R.string.http_request_failed));
            }
        }

        @Override
        public void onFailure(String url, int statusCode, int errorCode, String errorMessage) {
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
        }
    };

    public void version() {
        // The listener must be registered on httpRequest before postJson so the reply reaches this
        // instance.
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    public interface OnVersionListener {

        void onStart(APIInfo info);

        void onSuccess(APIInfo info, String version);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
