/*
 * Reads disk capacity for a user's device. query posts apiInfo with an empty parameter map. On
 * success, httpListener reads the "vfs" block and turns its block counts into byte totals in a
 * OneOSHardDisk, which goes to the OnHDInfoListener. Parsing errors are reported with code 5000.
 */
package com.alvoza.tv.example.api;

import android.util.Log;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.OneOSHardDisk;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.EmptyUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHDInfoAPI extends BaseAPI {

    private static final String TAG = GetHDInfoAPI.class.getSimpleName();

    private OnHDInfoListener listener;

    public GetHDInfoAPI(UserInfo userInfo, String api, String method) {
        super(userInfo, api, method);
    }

    public GetHDInfoAPI listener(OnHDInfoListener listener) {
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
            // With no listener, the response is not parsed at all.
            if (listener != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.d(TAG, "onSuccess: ######" + response);
                    // A missing "vfs" key throws JSONException and ends in onFailure with code
                    // 5000.
                    String vfs = json.getString("vfs");

                    OneOSHardDisk hardDisk = new OneOSHardDisk();

                    // An empty or "{}" vfs still reports success, with a OneOSHardDisk whose sizes
                    // are never set.
                    if (!EmptyUtils.isEmpty(vfs) && !vfs.equals("{}")) {
                        JSONObject vfsJSON = new JSONObject(vfs);
                        long bavail = vfsJSON.getLong("bavail");
                        long blocks = vfsJSON.getLong("blocks");
                        long frsize = vfsJSON.getLong("frsize");
                        // Sizes are block counts times frsize. For example, blocks 1000, bavail
                        // 250 and frsize 4096 give total 4,096,000, free 1,024,000 and used
                        // 3,072,000 bytes.
                        hardDisk.setTotal(blocks * frsize);
                        hardDisk.setFree(bavail * frsize);
                        hardDisk.setUsed(hardDisk.getTotal() - hardDisk.getFree());
                    }

                    listener.onSuccess(apiInfo, hardDisk);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onFailure(apiInfo, 5000,
                            context.getResources().getString(R.string.error_json_exception));
                }
            }
        }

        @Override
        public void onFailure(String url, int statusCode, int errorCode, String errorMessage) {
            if (listener != null)
                listener.onFailure(apiInfo, errorCode, getString(R.string.http_request_failed));
        }
    };

    public void query() {
        // This replaces any earlier body parameters, so the request always carries "params": {}.
        setParams(new HashMap<String, Object>());
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    public interface OnHDInfoListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, OneOSHardDisk hardDisk);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
