/*
 * Queries a user's storage quota. query puts the username into the body parameters and posts
 * apiInfo. httpListener reads "space" and "used" from the JSON reply, converts space, and passes
 * both to OnSpaceListener. Bad JSON is reported as ERROR_BAD_JSON, and HTTP failures carry the
 * generic failure text.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserSpaceAPI extends BaseAPI {

    private static final String TAG = "GetUserSpaceAPI";

    /**
     * Kept from the last query call; the request itself uses the copy placed in params.
     */
    private String username = null;
    private OnSpaceListener listener;

    public GetUserSpaceAPI(UserInfo userInfo, String api, String method) {
        super(userInfo, api, method);
    }

    public GetUserSpaceAPI listener(OnSpaceListener l) {
        listener = l;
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
            // With no listener, the response is left unparsed.
            if (listener != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    long space = json.getLong("space");
                    // Space is scaled by 1024 three times as a long. For example, 2 becomes
                    // 2,147,483,648. "used" is passed through unscaled.
                    space = (space * 1024 * 1024 * 1024);
                    long used = json.getLong("used");
                    listener.onSuccess(apiInfo, space, used);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON,
                            getString(R.string.http_request_failed));
                }
            }
        }

        @Override
        public void onFailure(String url, int statusCode, int errorCode, String errorMessage) {
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
        }
    };

    public void query(String username) {
        this.username = username;
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", username);
        // Replaces the whole parameter map, so only "username" is sent.
        setParams(params);
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    public interface OnSpaceListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, long space, long used);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
