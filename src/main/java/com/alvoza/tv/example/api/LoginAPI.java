/*
 * Wraps the user login call on a device address. Each login method sets the request parameters,
 * registers the shared response listener and posts the request. That listener passes start,
 * success and failure on to an optional OnLoginListener. On success the reply is only checked to
 * be JSON; the held UserInfo is then marked logged in and saved through SessionManager. The
 * two-argument constructor builds a fresh UserInfo with MAC and address, while the one-argument
 * one reuses the session's user.
 */
package com.alvoza.tv.example.api;

import static com.alvoza.tv.example.constant.ServerAPIs.API_USER;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAPI extends BaseAPI {
    private static final String TAG = "LoginAPI";

    private OnLoginListener listener;
    /**
     * Reads the listener field each time a callback fires; a null listener just drops the event.
     */
    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {

        @Override
        public void onStart(String url) {
            if (listener != null) {
                listener.onStart(apiInfo);
            }
        }

        @Override
        public void onSuccess(String url, String result) {
            try {
                // only checks that the response is valid JSON
                new JSONObject(result);
                userInfo.setLogout(false);

                SessionManager.getInstance().update(userInfo);

                if (listener != null) {
                    listener.onSuccess(apiInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();

                if (listener != null) {
                    listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON, getString(R.string.http_request_failed));
                }
            }
        }

        @Override
        public void onFailure(String url, int httpErrorCode, int errorCode, String errorMsg) {
            if (listener != null) {
                listener.onFailure(apiInfo, errorCode, HttpError.toString(errorCode));
            }
        }
    };

    public LoginAPI(String server) {
        super(server, API_USER, "access");

        // Needs a stored session user; a null result here fails at setAddress.
        userInfo = SessionManager.getUserInfo();
        userInfo.setAddress(server);
    }

    public LoginAPI(String mac, String server) {
        super(server, API_USER, "login");

        userInfo = new UserInfo();
        userInfo.setAddress(server);
        userInfo.setMac(mac);
    }

    /**
     * Returns this so it can be chained before a login call.
     */
    public LoginAPI listener(OnLoginListener listener) {
        this.listener = listener;
        return this;
    }

    public void login(String userName, String password) {
        // Stored on userInfo first so a successful response saves these credentials with the
        // session.
        userInfo.setName(userName);
        userInfo.setPwd(password);

        HashMap<String, Object> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);
        setParams(params);

        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    /**
     * Leaves userInfo untouched, so success saves whichever user the constructor supplied.
     */
    public void login(String token) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("token", token);
        setParams(params);

        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    public interface OnLoginListener {

        void onStart(APIInfo apiInfo);

        void onFailure(APIInfo apiInfo, int errorCode, String errorMsg);

        void onSuccess(APIInfo apiInfo);
    }

}
