/*
 * Pages through the device's file index by media type with the "listdb" method on "/oneapi/file".
 * images, audios and videos fix the type and delegate to list, which builds the body parameters
 * and posts apiInfo. httpListener reads the page count, the current page and the "files" array,
 * decoded by Gson into OSFile objects, and hands them to OnListDBListener. Missing keys or bad
 * JSON are reported as ERROR_BAD_JSON.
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

public class ListDBAPI extends BaseAPI {

    private static final String TAG = ListDBAPI.class.getSimpleName();

    private OnListDBListener listener;

    public ListDBAPI(UserInfo userInfo) {
        super(userInfo, "/oneapi/file", "listdb");
    }

    public ListDBAPI listener(OnListDBListener l) {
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
                // Both "pages" and "page" must be present and integer-valued, or the whole reply
                // fails as ERROR_BAD_JSON.
                int pages = json.getInt("pages");
                int page = json.getInt("page");
                // An anonymous TypeToken subclass keeps the List<OSFile> element type, so Gson
                // builds OSFile objects instead of generic maps.
                Type type = new TypeToken<List<OSFile>>() {
                }.getType();
                // The "files" value is taken back out as a string and decoded separately by Gson.
                ArrayList<OSFile> files = GsonUtils.decodeJSON(json.getString("files"), type);
                if (listener != null)
                    listener.onSuccess(apiInfo, pages, page, files);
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

    public void images(int num, int page, String order) {
        // The strings "pic", "audio" and "video" are the ftype values sent for images, audios and
        // videos.
        list("pic", num, page, order);
    }

    public void audios(int num, int page, String order) {
        list("audio", num, page, order);
    }

    public void videos(int num, int page, String order) {
        list("video", num, page, order);
    }

    /**
     * The parameter map replaces any previous one, so each call sends exactly ftype, num, page and
     * order. num and page go out as JSON numbers.
     */
    public void list(String ftype, int num, int page, String order) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("ftype", ftype);
        params.put("num", num);
        params.put("page", page);
        params.put("order", order);
        setParams(params);
        httpRequest.setOnHttpRequestListener(httpListener);
        httpRequest.postJson(apiInfo);
    }

    public interface OnListDBListener {
        void onStart(APIInfo info);

        void onSuccess(APIInfo info, int pages, int page, ArrayList<OSFile> files);

        void onFailure(APIInfo info, int errorCode, String errorMessage);
    }
}
