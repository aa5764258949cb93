/*
 * Keeps the current user in memory as an eagerly created singleton, loaded from UserKeeper when
 * the class initializes. update() writes through to storage, and the static isLogin() and
 * getUserInfo() read the cached copy.
 */
package com.alvoza.tv.example.model;

import android.util.Log;

import com.alvoza.tv.example.db.UserKeeper;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.Utils;

public class SessionManager {

    private static final String TAG = SessionManager.class.getSimpleName();

    private UserInfo userInfo;
    private static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    private SessionManager() {
        init();
    }

    private void init() {
        userInfo = UserKeeper.get();
        if (Utils.isDebug()){
            Log.d(TAG, "User info: " + (userInfo != null ? userInfo.toString() : "null"));
        }
    }

    public boolean update(UserInfo userInfo){
        // Storage is written first, and the in-memory user changes only if the save succeeds, so
        // this method never leaves memory holding a user that failed to persist.
        if(UserKeeper.save(userInfo)){
            this.userInfo = userInfo;
            return true;
        }
        return false;
    }

    public static boolean isLogin(){
        boolean flag = false;
        UserInfo userInfo = SessionManager.getInstance().userInfo;
        if(null != userInfo){
            // True only for a user whose session is non-empty and whose logout flag is false.
            flag = !EmptyUtils.isEmpty(userInfo.getSession()) && !userInfo.isLogout();
        }
        return flag;
    }

    public static UserInfo getUserInfo(){
        return SessionManager.getInstance().userInfo;
    }

}
