/*
 * Describes one NAS entry as Gson fills it from the server list, and derives what the UI needs. It
 * provides kind checks from "type" and "ftype", an icon resource, a formatted size and time, and
 * thumbnail or download URLs that carry the user's session and the file path as query parameters.
 */
package com.alvoza.tv.example.model;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.constant.ServerAPIs;
import com.alvoza.tv.example.utils.FileUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A file on the NAS, decoded by Gson from the "files" list. Times are in seconds.
 */
public class OSFile implements Serializable {
    private String name;
    private String path;
    private long size;
    // 修改时间（秒）
    private long time;
    // 创建时间（秒）
    private long cttime;
    // "dir" 或 "file"
    private String type;
    // 文件分类：pic / video / audio / doc / other
    private String ftype;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public long getCttime() {
        return cttime;
    }

    public void setCttime(long cttime) {
        this.cttime = cttime;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Checked first in icon(), so a directory gets the folder icon whatever its ftype.
     */
    public boolean isDirectory() {
        return "dir".equals(type);
    }

    public boolean isImage() {
        return "pic".equals(ftype);
    }

    public boolean isGif() {
        // The extension check ignores case, so "A.GIF" counts, but only when ftype is already
        // "pic".
        return isImage() && name.toLowerCase().endsWith(".gif");
    }

    public boolean isVideo() {
        return "video".equals(ftype);
    }

    public boolean isAudio() {
        return "audio".equals(ftype);
    }

    /**
     * 修改时间，按东八区格式化：时间 0 为 "1970-01-01 08:00:00"
     */
    public String getFmtTime() {
        // time is in seconds; fmtTimeByZone multiplies it by 1000 before formatting.
        return FileUtils.fmtTimeByZone(time, "yyyy-MM-dd HH:mm:ss");
    }

    public String getFmtSize() {
        // For example, 3145728 is divided by 1024 twice, giving "3.00 MB".
        return FileUtils.fmtFileSize(size);
    }

    public int icon() {
        if (isDirectory()) {
            return R.drawable.icon_folder;
        } else if (isImage()) {
            return R.drawable.icon_pic;
        } else if (isVideo()) {
            return R.drawable.icon_video;
        } else if (isAudio()) {
            return R.drawable.pic_music_empty;
        }
        // Documents and other files get the generic grid placeholder.
        return R.drawable.pic_placeholder_grid_item;
    }

    /**
     * 大图标与列表图标共用同一资源
     */
    public int iconBig() {
        return icon();
    }

    public String thumbnail(UserInfo userInfo) {
        return url(userInfo, ServerAPIs.API_FILE_THUMBNAIL);
    }

    public String download(UserInfo userInfo) {
        return url(userInfo, ServerAPIs.API_FILE_DOWNLOAD);
    }

    /**
     * 交给播放器或其他应用打开的地址（即下载地址）
     */
    public String genOpenUrl(UserInfo userInfo) {
        return download(userInfo);
    }

    /**
     * Builds "<server url>?session=<session>&path=<path>" with both values URL-encoded as UTF-8,
     * so "/a b" becomes "%2Fa+b". Path is the last parameter, so everything after "path=" is the
     * path, which is how ProgressInterceptor reads it back.
     */
    private String url(UserInfo userInfo, String api) {
        try {
            return ServerAPIs.url(userInfo.getAddress(), api)
                    + "?session=" + URLEncoder.encode(userInfo.getSession(), "UTF-8")
                    + "&path=" + URLEncoder.encode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
