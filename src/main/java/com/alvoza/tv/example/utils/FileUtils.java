package com.alvoza.tv.example.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.model.eventbus.EventFileMsg;
import com.alvoza.tv.example.ui.audioplayer.AudioPlayerActivity;
import com.alvoza.tv.example.ui.pictureViewActivity.PictureViewActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class FileUtils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};
    // NAS 时间按东八区显示
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");

    /**
     * Hands the file's URL to whichever app can view its MIME type (from the extension).
     */
    public static void openOSFile(Activity activity, UserInfo userInfo, OSFile file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(file.genOpenUrl(userInfo)), mime != null ? mime : "*/*");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.showToast(R.string.no_app_to_open_file);
        }
    }

    /**
     * The list goes to PictureViewActivity as a sticky event.
     */
    public static void openOneOSPicture(Activity activity, int index, ArrayList<OSFile> files) {
        EventBus.getDefault().postSticky(new EventFileMsg(index, files));
        activity.startActivity(new Intent(activity, PictureViewActivity.class));
    }

    /**
     * The list goes to AudioPlayerActivity as a sticky event.
     */
    public static void openOneOSMusic(Activity activity, int index, ArrayList<OSFile> files) {
        EventBus.getDefault().postSticky(new EventFileMsg(index, files));
        activity.startActivity(new Intent(activity, AudioPlayerActivity.class));
    }

    /**
     * e.g. 1536 -> "1.50 KB"
     */
    public static String fmtFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * Formats a time in seconds at UTC+8.
     */
    public static String fmtTimeByZone(long seconds, String format) {
        return formatTime(seconds * 1000L, format);
    }

    /**
     * Formats a time in milliseconds at UTC+8.
     */
    public static String formatTime(long millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(ZONE);
        return sdf.format(new Date(millis));
    }

    /**
     * Parent directory with a trailing "/": "/a/b/" and "/a/b" give "/a/", "public/x" gives
     * "public/".
     */
    public static String getDirectory(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int index = p.lastIndexOf('/');
        return index >= 0 ? p.substring(0, index + 1) : "/";
    }
}
