/*
 * Runs a background loop that refreshes the current user's token and then sleeps for
 * tokenRefreshTime. refreshing() starts the loop, and stop() clears the flag and interrupts the
 * sleep; both are synchronized. On success, refreshToken() stores the new session and refresh
 * token through SessionManager, takes the next interval from the user's time and logs in again. On
 * failure it marks the user logged out.
 */
package com.alvoza.tv.example.model;

import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.LoginAPI;
import com.alvoza.tv.example.api.RefreshTokenAPI;
import com.alvoza.tv.example.utils.ToastHelper;

public class TokenManage {
    private static final String TAG = TokenManage.class.getSimpleName();
    private static TokenManage instance = new TokenManage();
    /**
     * Starts at 86,400,000 ms (24 h) until a successful refresh replaces it.
     */
    private long tokenRefreshTime = 24 * 60 * 60 * 1000L;//默认1天
    /**
     * Volatile because the loop thread reads this flag while other threads set it.
     */
    private volatile boolean isRefreshing = false;
    private Thread mThread;

    private TokenManage() {

    }

    public static TokenManage getInstance() {
        return instance;
    }

    public synchronized void refreshing() {
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRefreshing) {
                        refreshToken();
                        try {
                            Thread.sleep(tokenRefreshTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // only stop() interrupts: this thread ends even if a new one has started
                            break;
                        }
                    }
                }
            });
        }
        if (!isRefreshing) {
            // Set before start() so the loop's first check already sees true and the thread does
            // not exit at once.
            isRefreshing = true;
            try {
                mThread.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stop() {
        if (isRefreshing) {
            isRefreshing = false;
            mThread.interrupt();
            // Cleared so the next refreshing() builds a new Thread, because a Thread object cannot
            // be started twice.
            mThread = null;
        }
    }

    public void refreshToken(){
        final UserInfo userInfo = SessionManager.getUserInfo();
        // With no user, nothing is sent, and the loop sleeps and tries again.
        if(userInfo == null){
            //未登录
            return;
        }
        RefreshTokenAPI refreshTokenAPI = new RefreshTokenAPI(userInfo);
        refreshTokenAPI.setOnRefreshListener(new RefreshTokenAPI.OnRefreshListener() {
            @Override
            public void onStart(APIInfo api) {
            }

            @Override
            public void onSuccess(APIInfo api, String refreshToken, String session) {
                userInfo.setSession(session);
                userInfo.setRefreshToken(refreshToken);
                tokenRefreshTime = SessionManager.getUserInfo().getTime();
                SessionManager.getInstance().update(userInfo);
                LoginAPI loginAPI = new LoginAPI(userInfo.getAddress());
                loginAPI.login(session);
            }

            @Override
            public void onFailure(APIInfo api, int errorNo, String errorMsg) {
                userInfo.setLogout(true);
                ToastHelper.showToast(errorMsg);
            }
        });
        refreshTokenAPI.refresh();
    }
}
