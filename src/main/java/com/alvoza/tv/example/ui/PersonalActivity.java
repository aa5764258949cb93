/*
 * Shows the signed-in user's page on a TV: the name and avatar, the device name and a disk usage
 * bar, with logout and settings buttons. onCreate reads the nickname and avatar extras and the
 * session user, and initView fills the views from them. Every onResume asks the server again for
 * disk and device info, and the success callbacks write into the views; on failure the views keep
 * what they had. Logout goes through a reused confirm dialog, then a logout request, then the
 * login screen whether or not the request worked.
 */
package com.alvoza.tv.example.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.GetHDInfoAPI;
import com.alvoza.tv.example.api.GetServerDeviceInfoAPI;
import com.alvoza.tv.example.api.GetServerUserInfoAPI;
import com.alvoza.tv.example.api.GetUserSpaceAPI;
import com.alvoza.tv.example.api.LogoutAPI;
import com.alvoza.tv.example.model.OneOSHardDisk;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.Utils;
import com.alvoza.tv.example.widget.TVDialog;
import com.makeramen.roundedimageview.RoundedImageView;

public class PersonalActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = PersonalActivity.class.getSimpleName();
    private RoundedImageView mUserAvatarView;
    private ProgressBar progressBar;
    private TextView spaceText;
    private TextView mDevNameTxt;
    private TextView mUserNameText;
    private RoundedImageView mAvatarView;

    private TVDialog logoutDialog;

    private Button mBtnLogout;
    private Button mBtnSetting;

    /**
     * Filled from the launching intent's extras. They stay null when there is no intent or no such
     * extra, and initView then falls back to the session user name and the bundled avatar picture.
     */
    private String nickName;
    private String avatarUrl;
    /**
     * Session user. It is passed to every API request here and gives the name shown when no
     * nickname is available.
     */
    protected UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        Intent intent = getIntent();
        if (intent != null) {
            nickName = intent.getStringExtra("nickname");
            avatarUrl = intent.getStringExtra("avatar");
        }
        // Must be read before initView, which may call userInfo.getName() for the name fallback.
        userInfo = SessionManager.getUserInfo();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once, so disk usage and device name are fetched again each
        // time the page comes back from settings.
        getHDInfo();
        getDeviceInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // All four d-pad directions move focus to the settings button, so focus never settles on
        // logout by key; center opens settings directly. In every case the key still goes to
        // super, and its result is returned.
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                mBtnSetting.requestFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mBtnSetting.requestFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mBtnSetting.requestFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mBtnSetting.requestFocus();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                gotoSettingActivity();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initView() {

        //user_icon
        mUserAvatarView = $(R.id.iv_user_avatar);
        progressBar = $(R.id.space_progress);

        mDevNameTxt = $(R.id.tv_device_name);
        mUserNameText = $(R.id.tv_user_name);

        spaceText = $(R.id.tv_space_text);

        mBtnLogout = $(R.id.btn_logout, this);
        mBtnSetting = $(R.id.btn_setting, this);
        // Settings starts with focus, which matches the d-pad handling in onKeyDown.
        mBtnSetting.requestFocus();

        // An empty or null nickname uses the account name from the session instead.
        if (!EmptyUtils.isEmpty(nickName)) {
            mUserNameText.setText(nickName);
        } else {
            mUserNameText.setText(userInfo.getName());
        }

        // Both branches apply CircleCrop, so a remote avatar and the default picture are drawn
        // with the same round shape.
        if (!EmptyUtils.isEmpty(avatarUrl)) {
            Glide.with(this).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(mUserAvatarView);
        } else {
            Glide.with(this).load(R.mipmap.pic_person_big)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(mUserAvatarView);
        }
    }

    @Override
    public void onClick(View v) {
        // Two separate checks; a view has one id, so at most one branch runs per click.
        if (v.getId() == R.id.btn_logout) {
            showLogoutDialog();
        }

        if (v.getId() == R.id.btn_setting) {
            gotoSettingActivity();
        }
    }

    /**
     * Queries the used space for the session user's name. The text shows the used size against a
     * fixed "2T" label, and the bar value is floored at 1 before it is set.
     */
    private void getUserSpace() {

        GetUserSpaceAPI api = new GetUserSpaceAPI(userInfo, "/oneapi/user", "space");
        api.listener(new GetUserSpaceAPI.OnSpaceListener() {
            @Override
            public void onSuccess(APIInfo info, long total, long used) {

                Log.d(TAG, "get user space : " + used);
                String totalStr = Utils.formatSize(used);

                int progress = (int) (used * 100 / 2L * 1024 * 1024 * 1024);
                Log.d(TAG, "onSuccess: progress: " + progress);


                spaceText.setText(String.format("%s / 2T", totalStr));

                // Floors the bar at 1 so some fill is always visible, even for no usage.
                progress = progress < 1 ? 1 : progress;
                progressBar.setProgress(progress);

            }

            @Override
            public void onFailure(APIInfo info, int errorCode, String msg) {

            }

            @Override
            public void onStart(APIInfo info) {

            }
        });
        api.query(userInfo.getName());
    }

    /**
     * Fetches the hard disk's total and used bytes and shows them as "used / total" text plus a
     * percentage bar. Used and total are formatted by two different Utils methods.
     */
    private void getHDInfo() {
        GetHDInfoAPI api = new GetHDInfoAPI(userInfo, "/oneapi/sys", "hdsmart");
        api.listener(new GetHDInfoAPI.OnHDInfoListener() {
            @Override
            public void onSuccess(APIInfo info, OneOSHardDisk hardDisk) {
                Log.d(TAG, "onSuccess: TOTAL" + hardDisk);
                long total = hardDisk.getTotal();
                long used = hardDisk.getUsed();

                String totalStr = Utils.formatFileSize(total);

                // Multiplying before dividing keeps small ratios from truncating to 0: 250 GB used
                // of 1000 GB gives 25000 / 1000 = 25. A total of 0 (no disk) gives 0.
                int progress = total == 0 ? 0 : (int) ((used * 100) / total);
                Log.d(TAG, "onSuccess: progress = " + progress);
                // A computed 0, including the no-disk case, still shows 1 on the bar.
                progress = progress < 1 ? 1 : progress;

                String usedStr = Utils.formatSize(used);
                spaceText.setText(usedStr + " / " + totalStr);
                progressBar.setProgress(progress);

            }

            @Override
            public void onFailure(APIInfo info, int errorCode, String msg) {

            }

            @Override
            public void onStart(APIInfo info) {

            }
        });
        api.query();

    }

    /**
     * Applies the server's nickname and avatar with the same fallbacks initView uses: the session
     * name for an empty nickname, the bundled picture for an empty URL.
     */
    private void getUserInfo() {
        GetServerUserInfoAPI api = new GetServerUserInfoAPI(userInfo);
        api.listener(new GetServerUserInfoAPI.OnUserInfoListener() {
            @Override
            public void onSuccess(APIInfo info, String nickName, String avatarUrl) {

                if (!EmptyUtils.isEmpty(nickName)) {

                    mUserNameText.setText(nickName);
                } else {
                    mUserNameText.setText(userInfo.getName());
                }


                if (!EmptyUtils.isEmpty(avatarUrl)) {

                    Glide.with(PersonalActivity.this).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(mUserAvatarView);
                } else {
                    Glide.with(PersonalActivity.this).load(R.mipmap.pic_person_big)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(mUserAvatarView);
                }

            }

            @Override
            public void onFailure(APIInfo info, int errorCode, String msg) {

            }

            @Override
            public void onStart(APIInfo info) {

            }
        });
        api.get();
    }

    /**
     * Only the device name view is touched; a failed request leaves its current text.
     */
    private void getDeviceInfo() {
        GetServerDeviceInfoAPI api = new GetServerDeviceInfoAPI(userInfo);
        api.listener(new GetServerDeviceInfoAPI.OnDeviceInfoListener() {
            @Override
            public void onSuccess(APIInfo info, String devName) {

                mDevNameTxt.setText(devName);
            }

            @Override
            public void onFailure(APIInfo info, int errorCode, String msg) {

            }

            @Override
            public void onStart(APIInfo info) {

            }
        });
        api.get();
    }

    /**
     * The dialog is built once on first use and reused on later calls. Both buttons dismiss it
     * first; only yes goes on to the logout request.
     */
    public void showLogoutDialog() {

        if (logoutDialog == null) {
            logoutDialog = new TVDialog(this);
            logoutDialog.setMessage(getResources().getString(R.string.tip_logout));
            logoutDialog.setYesOnclickListener(getResources().getString(R.string.yes), new TVDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    logoutDialog.dismiss();
                    doLogout();
                }
            });
            logoutDialog.setNoOnclickListener(getResources().getString(R.string.no), new TVDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    logoutDialog.dismiss();
                }
            });
        }
        logoutDialog.initFocus(true);
        logoutDialog.show();
    }

    /**
     * Success and failure both open the login screen, so the user leaves this page even when the
     * server call fails.
     */
    private void doLogout() {
        LogoutAPI api = new LogoutAPI(userInfo);
        api.listener(new LogoutAPI.OnLogoutListener() {
            @Override
            public void onSuccess(APIInfo info) {

                gotoLoginActivity();
            }

            @Override
            public void onFailure(APIInfo info, int errorCode, String msg) {
                gotoLoginActivity();
            }

            @Override
            public void onStart(APIInfo info) {

            }
        });
        api.logout();
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(PersonalActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task's back stack, so back from the login screen
        // cannot return to this page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void gotoSettingActivity() {
        Intent intent = new Intent(PersonalActivity.this, AppSettingActivity.class);
        // A plain start keeps this activity in the back stack, so back returns here and onResume
        // refreshes the data.
        startActivity(intent);
    }


}
