/*
 * Lists one directory's entries with the "list" method on "/oneapi/file". list puts the path and
 * sort order in the body parameters and posts apiInfo. httpListener decodes the reply's "files"
 * array through Gson into OSFile objects for the listener. A missing "files" key or bad JSON
 * becomes ERROR_BAD_JSON, and HTTP failures keep only their code.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.http.HttpError;
import com.alvoza.tv.example.http.OnHttpRequestListener;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.GsonUtils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListDirAPI extends BaseAPI {

    private static final String TAG = ListDirAPI.class.getSimpleName();

    /**
     * This OnListDBListener is the interface nested in ListDirAPI. It is a separate type from
     * ListDBAPI's interface of the same name, and its onSuccess has no paging values.
     */
    private OnListDBListener listener;

    public ListDirAPI(UserInfo userInfo) {
        super(userInfo, "/oneapi/file", "list");
    }

    public ListDirAPI listener(OnListDBListener l) {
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
            try {
                JSONObject json = new JSONObject(response);
                // The anonymous TypeToken keeps the List<OSFile> type argument, so Gson creates
                // OSFile elements.
                Type type = new TypeToken<List<OSFile>>() {
                }.getType();
                // Unlike ListDBAPI, no "pages" or "page" keys are read, so a reply needs only
                // "files".
                ArrayList<OSFile> files = GsonUtils.decodeJSON(json.getString("files"), type);
                if (listener != null)
                    listener.onSuccess(apiInfo, files);
            } catch (JSONException e) {
                e.printStackTrace();
                if (listener != null)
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

    public void list(String path, String order) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("order", order);
        // This replaces the earlier parameter map, so exactly path and order are sent.
        setParams(params);
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    /**
     * Nested in ListDirAPI, so callers refer to it as ListDirAPI.OnListDBListener.
     */
    public interface OnListDBListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, ArrayList<OSFile> files);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
