/*
 * Splash screen that shows the startup image and app version, then decides after one second where
 * to go. A stored user who has not logged out is logged in again through LoginAPI with the saved
 * session, leading to MainActivity on success or LoginActivity on failure. Otherwise it waits one
 * more second and opens LoginActivity. All delayed work is posted to one Handler whose pending
 * callbacks are cleared in onDestroy, and each navigation finishes the splash so Back does not
 * return to it.
 */
package com.alvoza.tv.example.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.LoginAPI;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.Utils;

public class LauncherActivity extends BaseActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();
    /**
     * Created without a Looper argument, so it binds to the looper of the thread creating the
     * activity, the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        initView();
        autoLogin();
    }

    private void initView() {
        ImageView bgWelcome = $(R.id.bg_main);
        Glide.with(this)
                .load(R.drawable.startup_page)
                .apply(new RequestOptions().fitCenter())
                .into(bgWelcome);
        TextView appVersionText = $(R.id.txt_version);
        appVersionText.setText("v " + Utils.getAppVersion());
    }

    private void autoLogin() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This local is used only for the check; doLogin reads the userInfo field that
                // BaseActivity.onCreate set.
                UserInfo userInfo = SessionManager.getUserInfo();
                if (userInfo != null && !userInfo.isLogout()) {
                    doLogin();
                } else {
                    // Without a usable session the splash stays about two seconds in total: 1000
                    // ms plus 1000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoLoginActivity();
                        }
                    }, 1000);
                }
            }
        }, 1000);
    }

    private void doLogin() {
        // Logs in again using the stored user's address and session.
        new LoginAPI(userInfo.getAddress()).listener(new LoginAPI.OnLoginListener() {
            @Override
            public void onStart(APIInfo info) {
            }

            @Override
            public void onSuccess(APIInfo info) {
                // Safe even though this screen never shows a loading view, because dismissLoading
                // checks isShown first.
                dismissLoading();
                gotoMainActivity();
            }

            @Override
            public void onFailure(APIInfo info, int code, String msg) {
                dismissLoading();
                gotoLoginActivity();
            }
        }).login(userInfo.getSession());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a splash left early starts nothing afterwards
        handler.removeCallbacksAndMessages(null);
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

}
