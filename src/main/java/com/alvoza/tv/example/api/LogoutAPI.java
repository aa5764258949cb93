/*
 * Logs the user out. logout posts the request, then at once clears the local session without
 * waiting for the reply. The stored UserInfo gets an empty session and the logged-out flag, token
 * refreshing stops, and the running service, if any, is told. The OnLogoutListener only reports
 * how the server request went.
 */
package com.alvoza.tv.example.api;

import static com.alvoza.tv.example.constant.ServerAPIs.API_USER;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.TokenManage;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.service.OneSpaceService;

public class LogoutAPI extends BaseAPI {
    private static final String TAG = "LogoutAPI";

    private OnLogoutListener listener;
    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {

        @Override
        public void onStart(String url) {
            if (listener != null) {
                listener.onStart(apiInfo);
            }
        }

        @Override
        public void onSuccess(String url, String result) {
            // The response body is not read; any reply counts as success.
            if (listener != null) {
                listener.onSuccess(apiInfo);
            }
        }

        @Override
        public void onFailure(String url, int httpErrorCode, int errorCode, String errorMsg) {
            if (listener != null) {
                // Reports a fixed failure string, not errorMsg or a mapped code text.
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
            }
        }
    };

    public LogoutAPI(UserInfo userInfo) {
        super(userInfo, API_USER, "logout");
    }

    public LogoutAPI listener(OnLogoutListener listener) {
        this.listener = listener;
        return this;
    }

    public void logout() {
        // The listener is registered before postJson so the start callback goes through it.
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);

        //更新用户登录信息
        userInfo.setSession("");
        userInfo.setLogout(true);
        SessionManager.getInstance().update(userInfo);
        // 停止刷新 token，停止音乐
        TokenManage.getInstance().stop();
        // A null service is simply skipped.
        OneSpaceService service = AppApplication.getService();
        if (service != null) {
            service.notifyUserLogout();
        }
    }

    public interface OnLogoutListener {

        void onStart(APIInfo apiInfo);

        void onFailure(APIInfo apiInfo, int errorCode, String errorMsg);

        void onSuccess(APIInfo apiInfo);
    }

}
