/*
 * Request body model for the API: the method name, the session string and a map of named
 * parameters, serialized together as one JSON object.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.utils.GsonUtils;

import java.util.HashMap;

/*
* 请求参数
* */
public class APIParams {
    public String method = "";
    public String session = "";
    public HashMap<String, Object> params = new HashMap<>();

    public APIParams() {
    }

    public APIParams(String method, String session, HashMap<String, Object> params) {
        this.method = method;
        this.session = session;
        this.params = params;
    }

    /**
     * Builds the body text through GsonUtils.encodeJSON on this whole object, so all three public
     * fields go out together.
     */
    public String json() {
        return GsonUtils.encodeJSON(this);
    }
}
