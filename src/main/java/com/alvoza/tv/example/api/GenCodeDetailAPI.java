/*
 * Requests details for a code from a fixed auth endpoint. genDetail adds a random number and its
 * signature to the code, sends them as a GET, and routes the HTTP callbacks through httpListener
 * to the caller's OnLoginListener. The inherited apiInfo is never given an address or body here;
 * it is only passed back to the listener.
 */
package com.alvoza.tv.example.api;

import android.util.Log;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.utils.VerifyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GenCodeDetailAPI extends BaseAPI {

    private static final String TAG = GenCodeDetailAPI.class.getSimpleName();

    private GenCodeDetailAPI.OnLoginListener listener;

    public GenCodeDetailAPI() {
    }

    public GenCodeDetailAPI listener(GenCodeDetailAPI.OnLoginListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Bridges HttpRequest callbacks to the listener. A null listener turns every callback into a
     * no-op, except the logging.
     */
    private OnHttpRequestListener httpListener = new OnHttpRequestListener() {
        @Override
        public void onStart(String url) {
            if (listener != null)
                listener.onStart(apiInfo);
        }

        @Override
        public void onSuccess(String url, String response) {
            try {
                Log.d(TAG, "onSuccess: result is " + response);
                // only checks that the response is valid JSON
                new JSONObject(response);
                if (listener != null)
                    listener.onSuccess(apiInfo, response);
            } catch (JSONException e) {
                // A body that is not JSON is reported as ERROR_BAD_JSON with a generic failure
                // text, not as the HTTP error.
                e.printStackTrace();
                if (listener != null)
                    listener.onFailure(apiInfo, HttpError.ERROR_BAD_JSON, getString(R.string.http_request_failed));
            }
        }

        @Override
        public void onFailure(String url, int statusCode, int errorCode, String errorMessage) {
            // The message comes from HttpError.toString(errorCode) rather than from the server's
            // errorMessage.
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, HttpError.toString(errorCode));
        }
    };

    public void genDetail(String code) {
        // The random value is drawn by VerifyUtils.random between 100000 and 999999. The same
        // string is both sent and signed, so the server can check sign against random.
        String random = String.valueOf(VerifyUtils.random(100000, 999999));
        String sign = VerifyUtils.sign(random);
        HashMap<String,String> map = new HashMap<>();
        map.put("code",code);
        map.put("random",random);
        map.put("sign",sign);
        // The listener is set again on each call so this instance's callbacks receive the response
        // of the shared httpRequest.
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.get("https://api.nas-service.example/service/nas001/api/v1/auth/code", map);
    }

    public interface OnLoginListener {

        void onStart(APIInfo info);

        void onSuccess(APIInfo info, String response);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
