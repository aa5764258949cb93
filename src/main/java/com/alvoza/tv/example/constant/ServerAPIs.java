package com.alvoza.tv.example.constant;

import android.os.Environment;

import java.io.File;

public class ServerAPIs {
    public static final boolean IS_DEBUG = false;

    public static final int PAGE_SIZE = 100;    //服务器分页请求时每页请求的文件数
    public static final String PREFIX_HTTP = "http://";
    public static final String PREFIX_HTTPS = "https://";

    // release 服务器环境
    public static final String ONE_SERVER_STAGING = "https://api.nas-cloud.example/service/nas001-staging";
    public static final String ONE_SERVER_RELEASE = "https://api.nas-cloud.example/service/nas001";
    /**
     * The three ONE_SERVER URLs below are built from this at class load, but the two auth URLs
     * further down are written out in full and do not follow it.
     */
    public static final String ONE_SERVER_IP = ONE_SERVER_RELEASE;

    public static final String ONE_SERVER_USER_INFO = ONE_SERVER_IP + "/api/v1/user/info";
    public static final String ONE_SERVER_DEVICE_INFO = ONE_SERVER_IP + "/api/v1/device";
    public static final String ONE_SERVER_REFRESH_TOKEN = ONE_SERVER_IP + "/api/v1/user/refresh/token";

    /**
     * Paths with no host; url can join one to a device address.
     */
    public static final String API_SYS = "/oneapi/sys";
    public static final String API_USER = "/oneapi/user";
    public static final String API_FILE = "/oneapi/file";
    public static final String API_FILE_THUMBNAIL = "/oneapi/file/thumbnail";
    public static final String API_FILE_DOWNLOAD = "/oneapi/file/download";

    public static final String API_LOGIN_GEN_CODE = "https://api.nas-cloud.example/service/nas001/api/v1/auth/gen/code";
    public static final String API_GEN_CODE_DETAIL = "https://api.nas-cloud.example/service/nas001/api/v1/auth/code";

    public static final String ROOT_PATH_PRIVATE = "/";
    public static final String ROOT_PATH_PUBLIC = "public/";

    // 移动硬盘文件目录
    public static final String ONE_OS_USB_ROOT_DIR = "/sata/usbdisk/";

    // 离线下载文件目录
    public static final String ONE_OS_ARIADOWNLOAD_ROOT_DIR = "/sata/download/complete/";

    /**
     * Evaluated once when the class loads, from the external storage directory.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "NasCloud" + File.separator + "log";

    public static String url(String address, String api) {
        if (!address.startsWith(PREFIX_HTTP) && !address.startsWith(PREFIX_HTTPS)) {
            return String.format("%s%s%s", PREFIX_HTTP, address, api);
        } else {
            return String.format("%s%s", address, api);
        }
    }
}
