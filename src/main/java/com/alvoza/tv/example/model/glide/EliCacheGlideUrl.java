/*
 * Glide URL whose disk-cache key, for URLs carrying "?session=" or "?s=", is built from the user's
 * name, the serial and the text after "path=". The host and session token therefore drop out of
 * the key, while other URLs keep Glide's default key.
 */
package com.alvoza.tv.example.model.glide;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;

/**
 * 针对不同网络路径切服务器的情况的自定义缓存
 */
public class EliCacheGlideUrl extends GlideUrl{
    private static final String TAG = EliCacheGlideUrl.class.getSimpleName();
    private String mUrl;
    /**
     * Read once at construction, so the key uses whoever was the session user at that time.
     */
    protected UserInfo userInfo = SessionManager.getUserInfo();

    public EliCacheGlideUrl(String url) {
        super(url);
        mUrl = url;
    }

    @Override
    public String getCacheKey() {
        if(checkQnUrl() && !TextUtils.isEmpty(getQNCacheKey())){
            return getQNCacheKey();
        }
        return super.getCacheKey();
    }

    public boolean isCacheKey(){
        return super.getCacheKey() != null;
    }

    private String getQNCacheKey(){
        String key = null;
        String name = userInfo.getName();
        String sn = userInfo.getSn();
        if(mUrl.contains("path=")){
            // For example, name "u", sn "7" and URL ".../file/thumbnail?session=x&path=/a.jpg"
            // give "u&7&/a.jpg", and the thumbnail check below then appends "&thumbnail".
            key = name + "&" + sn + "&" + mUrl.split("path=")[1];
        }
        if(key != null && mUrl.contains("/file/thumbnail")){
            key += "&" + "thumbnail";
        }
        return key;
    }

    /**
     * 检测这个路径是否是qn路径
     */
    public boolean checkQnUrl() {
        boolean flag = false;
        if(!TextUtils.isEmpty(mUrl)){
            if(mUrl.contains("?session=") || mUrl.contains("?s=")){
                flag = true;
            }
        }
        return flag;
    }
}
