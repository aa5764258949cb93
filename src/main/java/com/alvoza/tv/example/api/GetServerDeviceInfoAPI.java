/*
 * Fetches the device name for the signed-in user. get() sends the session token and serial number
 * as a GET to a fixed device endpoint and does not use apiInfo's address. On a non-empty JSON
 * array, httpListener takes "name" from the first element, refreshes SessionManager with the
 * userInfo given at construction, and then passes the name to the listener.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetServerDeviceInfoAPI extends BaseAPI {

    private static final String TAG = GetServerDeviceInfoAPI.class.getSimpleName();

    private OnDeviceInfoListener listener;

    public GetServerDeviceInfoAPI(UserInfo userInfo) {
        // The refresh-token URL only becomes apiInfo's address. The request in get() goes to a
        // different, fixed URL.
        super("https://api.nas-service.example/service/nas001/api/v1/user/refresh/token", userInfo);
    }

    public GetServerDeviceInfoAPI listener(GetServerDeviceInfoAPI.OnDeviceInfoListener listener) {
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
                JSONArray jsonArray = new JSONArray(response);
                // An empty array produces no callback at all, neither success nor failure.
                if (jsonArray.length() > 0) {
                    JSONObject result = jsonArray.getJSONObject(0);
                    String name = result.getString("name");
                    // SessionManager is updated before the listener is told. A missing "name"
                    // throws first, so no update happens on that path.
                    SessionManager.getInstance().update(userInfo);
                    if (listener != null)
                        listener.onSuccess(apiInfo, name);
                }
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
        // When SessionManager has no user, get() returns silently without any listener callback.
        // The token and sn come from SessionManager, not from the userInfo passed to the
        // constructor.
        if (SessionManager.getUserInfo() != null) {
            UserInfo userInfo = SessionManager.getUserInfo();
            map.put("token", userInfo.getSession());
            map.put("sn", userInfo.getSn());
            httpRequest.setOnHttpRequestListener(httpListener);
            httpRequest.get("https://api.nas-service.example/service/nas001/api/v1/device", map);
        }
    }

    public interface OnDeviceInfoListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, String name);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
