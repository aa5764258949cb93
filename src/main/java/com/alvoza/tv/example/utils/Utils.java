/*
 * Static helpers that read from the application context: the app's version name and debuggable
 * flag, dp-to-pixel conversion, file-size text through FileUtils, and avatar URLs built against
 * the cloud server address.
 */
package com.alvoza.tv.example.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.constant.ServerAPIs;

public class Utils {

    /**
     * versionName of the app, "" if it cannot be read
     */
    public static String getAppVersion() {
        Context context = AppApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否为可调试（debug）包
     */
    public static boolean isDebug() {
        return (AppApplication.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int dip2Px(float dp) {
        float density = AppApplication.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds the result, e.g. 3 dp at density 1.5 gives 4.5 +
        // 0.5 = 5 px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * formatSize and formatFileSize give the same text for the same size.
     */
    public static String formatSize(long size) {
        return FileUtils.fmtFileSize(size);
    }

    public static String formatFileSize(long size) {
        return FileUtils.fmtFileSize(size);
    }

    /**
     * 头像地址：完整 URL 原样返回，相对路径接在云服务地址之后
     */
    public static String getPhotoUrl(String avatar) {
        // avatar must not be null; a value that already has an http or https prefix is returned as
        // given.
        if (avatar.startsWith(ServerAPIs.PREFIX_HTTP) || avatar.startsWith(ServerAPIs.PREFIX_HTTPS)) {
            return avatar;
        }
        // Exactly one slash joins the two parts: "avatar/1.png" and "/avatar/1.png" both give
        // ONE_SERVER_IP + "/avatar/1.png".
        return ServerAPIs.ONE_SERVER_IP + (avatar.startsWith("/") ? "" : "/") + avatar;
    }
}
