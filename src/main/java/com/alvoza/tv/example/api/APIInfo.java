/*
 * Holds the target of one request (a server address, an API path and optional parameters) and
 * turns them into the URL and the JSON body that HttpRequest.postJson sends.
 */
package com.alvoza.tv.example.api;

import com.alvoza.tv.example.constant.ServerAPIs;

/*
 * 一次请求的信息：服务器地址、接口路径和请求参数
 * */
public class APIInfo {
    private String address;
    private String api;
    private APIParams params;

    public String url() {
        return ServerAPIs.url(address, api);
    }

    public String params() {
        // Without parameters the body is the empty JSON object "{}".
        return params != null ? params.json() : "{}";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public APIParams getParams() {
        return params;
    }

    public void setParams(APIParams params) {
        this.params = params;
    }
}
