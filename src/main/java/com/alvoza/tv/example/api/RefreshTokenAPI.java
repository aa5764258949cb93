/*
 * Exchanges a refresh token for new tokens. refresh posts the stored refresh token as a form
 * field. The listener reads refresh_token, access_token and at_expires_in from the reply, writes
 * them into the UserInfo given to the constructor and saves it through SessionManager. Only then
 * is the optional OnRefreshListener notified.
 */
package com.alvoza.tv.example.api;

import static com.alvoza.tv.example.constant.ServerAPIs.ONE_SERVER_REFRESH_TOKEN;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RefreshTokenAPI extends BaseAPI {
    private static final String TAG = "RefreshTokenAPI";

    private OnRefreshListener listener;
    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {

        @Override
        public void onStart(String url) {
            if (listener != null)
                listener.onStart(apiInfo);
        }

        @Override
        public void onSuccess(String url, String result) {
            try {
                // All three keys are read before any setter runs, so a reply missing one fails as
                // ERROR_BAD_JSON and leaves userInfo unchanged.
                JSONObject json = new JSONObject(result);
                String refreshToken = json.getString("refresh_token");
                String accessToken = json.getString("access_token");
                int expiresIn = json.getInt("at_expires_in");
                userInfo.setRefreshToken(refreshToken);
                userInfo.setSession(accessToken);
                // Stores the expiry number as returned; no unit conversion happens here.
                userInfo.setTime(expiresIn);
                SessionManager.getInstance().update(userInfo);
                if (listener != null)
                    listener.onSuccess(apiInfo, refreshToken, accessToken);
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null)
                    listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON, getString(R.string.http_request_failed));
            }
        }

        @Override
        public void onFailure(String url, int httpErrorCode, int errorCode, String errorMsg) {
            // Reports a fixed failure string and passes errorCode through.
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
        }
    };

    public RefreshTokenAPI(UserInfo userInfo) {
        super(ONE_SERVER_REFRESH_TOKEN, userInfo);
    }

    /**
     * A plain setter, unlike the chaining listener methods of the other API classes.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void refresh() {
        HashMap<String, String> params = new HashMap<>();
        // Reads the token from the session's user, not from the userInfo field; with no session
        // user nothing is sent and no callback fires.
        if (SessionManager.getUserInfo() != null) {
            params.put("token", SessionManager.getUserInfo().getRefreshToken());

            httpRequest.setOnHttpRequestListener(httpListener);
            httpRequest.post(ONE_SERVER_REFRESH_TOKEN, params);
        }
    }

    public interface OnRefreshListener {

        void onStart(APIInfo apiInfo);

        void onFailure(APIInfo apiInfo, int errorCode, String errorMsg);

        void onSuccess(APIInfo apiInfo, String refreshToken, String accessToken);
    }

}
