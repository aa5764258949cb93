/*
 * Loads the signed-in user's profile. get() sends the current session token as a GET to the user
 * info endpoint. httpListener then pulls "nickname" and "avatar" out of the JSON object and hands
 * them to OnUserInfoListener. A missing field or a body that is not JSON is reported with code
 * 5000, and HTTP failures keep only their error code.
 */
package com.alvoza.tv.example.api;

import android.util.Log;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取用户信息
 */
public class GetServerUserInfoAPI extends BaseAPI {

    private static final String TAG = GetServerUserInfoAPI.class.getSimpleName();

    private OnUserInfoListener listener;

    public GetServerUserInfoAPI(UserInfo userInfo) {
        // The same user info URL is stored as the apiInfo address, but get() requests its fixed
        // URL directly.
        super("https://api.nas-service.example/service/nas001/api/v1/user/info", userInfo);
    }

    public GetServerUserInfoAPI listener(GetServerUserInfoAPI.OnUserInfoListener listener) {
        this.listener = listener;
        return this;
    }

    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {

        @Override
        public void onStart(String url) {
            if (listener != null) {
                listener.onStart(apiInfo);
            }
        }

        @Override
        public void onSuccess(String url, String response) {
            try {
                JSONObject result = new JSONObject(response);
                // getString throws if either key is missing, so success requires both "nickname"
                // and "avatar".
                String nickname = result.getString("nickname");
                String avatar = result.getString("avatar");
                if (listener != null)
                    listener.onSuccess(apiInfo, nickname, avatar);
                // The log runs after the listener, so it is skipped only if the listener itself
                // throws.
                Log.d(TAG, "user info:" + result);
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onFailure(apiInfo, 5000,
                            getString(R.string.error_json_exception));
            }
        }

        @Override
        public void onFailure(String url, int statusCode, int errorCode, String errorMessage) {
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
        }
    };

    public void get() {
        HashMap<String, String> map = new HashMap<>();
        // Without a SessionManager user nothing is sent and no callback fires. The token is read
        // from SessionManager, not from the constructor's userInfo.
        if (SessionManager.getUserInfo() != null) {
            map.put("token", SessionManager.getUserInfo().getSession());
            httpRequest.setOnHttpRequestListener(httpListener);
            httpRequest.get("https://api.nas-service.example/service/nas001/api/v1/user/info", map);
        }
    }

    public interface OnUserInfoListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, String nickname, String avatar);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
