/*
 * Requests a login code from the cloud service. genCode sends a random number, its signature and
 * fixed client, name and remark fields as a form post. The response listener takes the code string
 * from the reply and hands it to an optional OnLoginListener. Any JSON error is reported as
 * ERROR_BAD_JSON instead, including a missing code key.
 */
package com.alvoza.tv.example.api;

import static com.alvoza.tv.example.constant.ServerAPIs.API_LOGIN_GEN_CODE;

import android.util.Log;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.utils.VerifyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGenCodeAPI extends BaseAPI {
    private static final String TAG = "LoginGenCodeAPI";

    private OnLoginListener listener;
    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {

        @Override
        public void onStart(String url) {
            if (listener != null)
                listener.onStart(apiInfo);
        }

        @Override
        public void onSuccess(String url, String result) {
            try {
                Log.d(TAG, "onSuccess: result is " + result);
                JSONObject json = new JSONObject(result);
                // getString throws JSONException when code is absent, which routes to the failure
                // branch below.
                String code = json.getString("code");
                if (listener != null)
                    listener.onSuccess(apiInfo, code);
            } catch (JSONException e) {
                e.printStackTrace();

                if (listener != null)
                    listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON, getString(R.string.http_request_failed));
            }
        }

        @Override
        public void onFailure(String url, int httpErrorCode, int errorCode, String errorMsg) {
            // Maps errorCode to text via HttpError and ignores the server's own message.
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, HttpError.toString(errorCode));
        }
    };

    public LoginGenCodeAPI listener(OnLoginListener listener) {
        this.listener = listener;
        return this;
    }

    public void genCode() {
        // A six-digit value in the 100000 to 999999 range; VerifyUtils.sign is applied to this
        // exact decimal string, and both are sent together.
        String random = String.valueOf(VerifyUtils.random(100000, 999999));
        String sign = VerifyUtils.sign(random);

        HashMap<String, String> params = new HashMap<>();
        params.put("client", "tv");
        params.put("name", "示例电视端");
        params.put("remark", "测试数据");
        params.put("random", random);
        params.put("sign", sign);

        httpRequest.setOnHttpRequestListener(httpListener);
        // Posts form fields to a full URL constant rather than apiInfo, unlike the user calls that
        // use postJson.
        httpRequest.post(API_LOGIN_GEN_CODE, params);
    }

    public interface OnLoginListener {

        void onStart(APIInfo apiInfo);

        void onFailure(APIInfo apiInfo, int errorCode, String errorMsg);

        void onSuccess(APIInfo apiInfo, String code);
    }

}
