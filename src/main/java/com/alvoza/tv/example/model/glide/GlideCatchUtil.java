/*
 * Measures, formats and clears Glide's caches. The size is the recursive byte total of one cache
 * directory. Clearing the disk cache runs on a new thread, while clearing the memory cache runs on
 * the caller's thread.
 */
package com.alvoza.tv.example.model.glide;

import android.content.Context;

import com.alvoza.tv.example.AppApplication;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.util.Locale;

/**
 * Glide 缓存工具：统计磁盘缓存大小、清理磁盘缓存和内存缓存。
 */
public class GlideCatchUtil {

    private static GlideCatchUtil instance;

    /**
     * Created lazily on the first call, without locking.
     */
    public static GlideCatchUtil getInstance() {
        if (instance == null) {
            instance = new GlideCatchUtil();
        }
        return instance;
    }

    /** 与 EliGlideModule 一致：有外部缓存目录时就用它，否则是 Glide 默认的内部缓存目录。 */
    private File getCacheDir() {
        Context context = AppApplication.getContext();
        File external = context.getExternalCacheDir();
        // The external cache directory is measured as a whole; only the internal fallback points
        // at Glide's named subfolder.
        return external != null ? external : new File(context.getCacheDir(), DiskCache.Factory.DEFAULT_DISK_CACHE_DIR);
    }

    /** 磁盘缓存大小，例如 "0.0 Byte"、"12.34 MB"。 */
    public String getCacheSize() {
        return formatSize(getFolderSize(getCacheDir()));
    }

    /** 清理磁盘缓存，Glide 要求在后台线程执行。 */
    public void clearCacheDiskSelf() {
        new Thread(() -> Glide.get(AppApplication.getContext()).clearDiskCache()).start();
    }

    /** 清理内存缓存，必须在主线程调用。 */
    public void clearCacheMemory() {
        Glide.get(AppApplication.getContext()).clearMemory();
    }

    private static long getFolderSize(File file) {
        // A file adds its length, and a directory adds its children's totals. When listFiles
        // returns null, as for a missing path, nothing is added, so the result is 0.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFolderSize(f);
            }
        }
        return size;
    }

    private static String formatSize(double size) {
        // Below 1024 the double is printed as is; for example, 0 gives "0.0 Byte".
        if (size < 1024) {
            return size + " Byte";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Starts at -1 so that the first division selects "KB": 1536 becomes 1.5 with i = 0,
        // giving "1.50 KB", and 1048576 is divided twice, giving "1.00 MB". Larger totals stop at
        // "TB".
        int i = -1;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f %s", size, units[i]);
    }
}
