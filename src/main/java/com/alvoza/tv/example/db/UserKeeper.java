package com.alvoza.tv.example.db;

import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.GsonUtils;

/**
 * Keeps the signed-in user across restarts, as JSON in the preferences.
 */
public class UserKeeper {
    private static final String KEY_USER = "user_info";

    /**
     * 保存用户；传入 null 时清除
     */
    public static boolean save(UserInfo userInfo) {
        return SharedPreferencesHelper.put(KEY_USER, userInfo != null ? GsonUtils.encodeJSON(userInfo) : "");
    }

    public static UserInfo get() {
        String json = SharedPreferencesHelper.get(KEY_USER, "");
        return EmptyUtils.isEmpty(json) ? null : GsonUtils.decodeJSON(json, UserInfo.class);
    }
}
