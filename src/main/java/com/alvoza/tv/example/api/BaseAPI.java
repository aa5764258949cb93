/*
 * Shared base for the API request classes. It gives each one the application context, its own
 * HttpRequest and an APIInfo. The APIInfo holds the address, the api path and the APIParams body.
 * Subclasses fill the body, register an HTTP listener on httpRequest, and send apiInfo.
 */
package com.alvoza.tv.example.api;

import android.content.Context;

import androidx.annotation.StringRes;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.http.HttpRequest;
import com.alvoza.tv.example.model.UserInfo;

import java.util.HashMap;

public abstract class BaseAPI {

    private static final String TAG = "BaseAPI";

    protected Context context;
    protected HttpRequest httpRequest;
    protected UserInfo userInfo;
    protected APIInfo apiInfo;

    /**
     * init runs first, so context and httpRequest exist before any subclass field initializer or
     * constructor body uses them. apiInfo always starts with an empty APIParams, so getParams() is
     * non-null in every other constructor.
     */
    public BaseAPI() {
        init();

        apiInfo = new APIInfo();
        apiInfo.setParams(new APIParams());
    }

    public BaseAPI(String address, String api, String method) {
        this();
        apiInfo.setAddress(address);
        apiInfo.setApi(api);
        apiInfo.getParams().method = method;
    }

    /**
     * userInfo must be non-null, because its address is read before the field is set. The session
     * also goes into the request body.
     */
    public BaseAPI(UserInfo userInfo, String api, String method) {
        this(userInfo.getAddress(), api, method);
        this.userInfo = userInfo;
        apiInfo.getParams().session = userInfo.getSession();
    }

    /**
     * Sets only the address and user. The api path is never set, and the method and session keep
     * their "" defaults.
     */
    public BaseAPI(String address, UserInfo userInfo) {
        this();
        this.userInfo = userInfo;
        apiInfo.setAddress(address);
    }

    public void setParams(HashMap<String, Object> params) {
        apiInfo.getParams().params = params;
    }

    private void init() {
        context = AppApplication.getContext();
        httpRequest = new HttpRequest();
    }

    public String url() {
        return apiInfo != null ? apiInfo.url() : null;
    }

    /**
     * With no apiInfo, this falls back to the literal "{}".
     */
    public String params() {
        return apiInfo != null ? apiInfo.params() : "{}";
    }

    public Context getContext() {
        return context;
    }

    public String getString(@StringRes int id) {
        return context.getString(id);
    }
}
