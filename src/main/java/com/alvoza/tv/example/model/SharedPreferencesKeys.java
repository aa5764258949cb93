/*
 * String constants that name stored preference keys. Only the string values reach storage, so
 * changing a value makes data saved under the old string unreachable under the new key. Renaming a
 * constant has no such effect.
 */
package com.alvoza.tv.example.model;

public class SharedPreferencesKeys {
    public static final String NEED_GUIDE = "isNeedGuide";
    public static final String NEED_INPUT_ACCOUNT = "needInpuntAccount";
    //过期时间
    public static final String ACCESSTOKEN_EXPIRES_IN = "accessTokenExpires";
    /** 剪贴板是否有值 当前的路径 .....等其他值 */
    public static final String CLIP_CONTEXT = "clipContext";
    public static final String OTHERS_USE_OFFLINE_DOWNLOAD = "OthersUseDownload";
    //是否显示隐藏文件
    public static final String SHOW_HIDDEN_FILE = "showHiddenFile";
    /** 指纹密码 : 该用户已登录*/
    public static final String FINGERPRINT_LOGIN = "isFingerprintLogin";
    public static final String LAUNCHER_PICTURE = "launcherPicture";
    public static final String EVENT_MSG_CHANNEL = "channel";
    public static final String M2M_SID = "sid";
    public static final String WIFI_NAME = "wifiName";
    public static final String SHOW_BACKUP_TYPE_BY_FOLDER = "showBackupTypeByFolder";
    /** 手势密码*/
    public static final String GESTURE_PASSWORD = "gesture";
}
