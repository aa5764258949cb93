/*
 * Settings screen with three focusable rows: cache cleanup, upgrade check and logout. The cache
 * size label is recomputed on every onResume, while the upgrade label is set once during onCreate
 * from Bugly's Beta upgrade info. Each confirmation dialog is built on first use and reused
 * afterwards. Confirming cleanup clears Glide's disk and memory caches and deletes cached files.
 * Confirming logout calls LogoutAPI and then opens the login screen in a cleared task, whatever
 * the request's outcome.
 */
package com.alvoza.tv.example.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.LogoutAPI;
import com.alvoza.tv.example.constant.ServerAPIs;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.model.glide.GlideCatchUtil;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.widget.TVDialog;
import com.alvoza.tv.example.widget.UpgradePopupView;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import java.io.File;

public class AppSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AppSettingActivity.class.getSimpleName();

    private LinearLayout mCacheSpaceBtn;
    private LinearLayout mAppVersionBtn;
    private LinearLayout mLogoutBtn;
    private TextView mCacheSpaceText;
    private TextView mAppVersionText;
    private TVDialog logoutDialog;
    private TVDialog cleanCacheDialog;
    /**
     * Declared again here and refreshed from SessionManager after BaseActivity.onCreate has filled
     * the parent's field of the same name; doLogout reads this one.
     */
    protected UserInfo userInfo;
    /**
     * Null is treated as "already newest", both for the label and for the upgrade row's click.
     */
    private UpgradeInfo upgradeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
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
        getCacheSize();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // Passing this registers the activity as the click listener, which routes the three rows
        // to onClick.
        mCacheSpaceBtn = $(R.id.layout_clean_cache, this);
        mAppVersionBtn = $(R.id.layout_upgrade, this);
        mLogoutBtn = $(R.id.layout_logout, this);
        //System Info
        mCacheSpaceText = $(R.id.tv_space_cache);
        mAppVersionText = $(R.id.tv_app_version);
        // Gives the D-pad a starting point on the first row.
        mCacheSpaceBtn.requestFocus();
        // Must run after mAppVersionText is looked up, because loadUpgradeInfo returns early when
        // that view is null.
        loadUpgradeInfo();
    }

    private void getCacheSize() {
        String cacheSize = GlideCatchUtil.getInstance().getCacheSize();
        // Exact string match on GlideCatchUtil's output: "0.0 Byte" becomes "0 MB", the same text
        // the cleanup dialog checks to skip its work.
        if (cacheSize.equals("0.0 Byte")) {
            cacheSize = "0 MB";
        }
        mCacheSpaceText.setText(cacheSize);
    }

    private void loadUpgradeInfo() {
        if (mAppVersionText == null) {
            return;
        }
        upgradeInfo = Beta.getUpgradeInfo();
        if (upgradeInfo == null) {
            mAppVersionText.setText(R.string.text_version_newest);
        } else {
            mAppVersionText.setText(R.string.text_setting_has_new_version);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_clean_cache:
                showCleanCacheDialog();
                break;
            case R.id.layout_upgrade:
                // Returning here ends onClick just as break would, after showing the toast instead
                // of the popup.
                if (upgradeInfo == null) {
                    ToastHelper.showToast(R.string.tip_version_newest);
                    return;
                }
                new UpgradePopupView(this);
                break;
            case R.id.layout_logout:
                showLogoutDialog();
                break;
        }
    }

    public void showLogoutDialog() {
        // The listeners capture the field, so the same dialog instance is dismissed on every later
        // show.
        if (logoutDialog == null) {
            logoutDialog = new TVDialog(this);
            logoutDialog.setMessage(getResources().getString(R.string.tip_logout));
            logoutDialog.setYesOnclickListener(getResources().getString(R.string.yes), new TVDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    // The dialog is dismissed before the logout request starts.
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

    public void showCleanCacheDialog() {
        if (cleanCacheDialog == null) {
            cleanCacheDialog = new TVDialog(this);
            cleanCacheDialog.setMessage(getResources().getString(R.string.tip_clean_cache));
            cleanCacheDialog.setYesOnclickListener(getResources().getString(R.string.yes), new TVDialog.onYesOnclickListener() {
                @Override
                public void onYesClick() {
                    // Skips every cleanup step when the label already reads "0 MB", whether that
                    // came from getCacheSize or from an earlier cleanup in this dialog.
                    if (!mCacheSpaceText.getText().equals("0 MB")) {
                        //清理Glide图片缓存
                        GlideCatchUtil.getInstance().clearCacheDiskSelf();
                        GlideCatchUtil.getInstance().clearCacheMemory();
                        // Sets the label directly without measuring the cache again; the next
                        // onResume recomputes it.
                        mCacheSpaceText.setText("0 MB");
                        //清理日志文件缓存
                        // null while external storage is unavailable
                        File file = AppApplication.getContext().getExternalCacheDir();
                        if (file != null && file.exists()) {
                            File[] files = file.listFiles();
                            // 读不到的目录按空目录处理
                            if (files == null) {
                                files = new File[0];
                            }
                            for (int i = 0; i < files.length; i++) {
                                String fname = files[i].getName();
                                boolean isFile = files[i].isFile();
                                // Deletes only regular files whose names start with a dot;
                                // directories and other files in the external cache stay. The
                                // single & evaluates both operands.
                                if (fname.startsWith(".") & isFile) {
                                    files[i].delete();
                                }
                            }
                        }
                        // Deletes every entry directly inside the log directory. File.delete fails
                        // on a non-empty subdirectory, so only files and empty subdirectories are
                        // removed.
                        File logFile = new File(ServerAPIs.LOG_DIR);
                        if (logFile.exists()) {
                            if (logFile.isDirectory()) {
                                File[] listFiles = logFile.listFiles();
                                for (File listFile : listFiles) {
                                    listFile.delete();
                                }
                            }
                        }
                    }
                    // Reached in both branches, so the dialog closes even when nothing needed
                    // cleaning.
                    cleanCacheDialog.dismiss();
                }
            });
            cleanCacheDialog.setNoOnclickListener(getResources().getString(R.string.no), new TVDialog.onNoOnclickListener() {
                @Override
                public void onNoClick() {
                    cleanCacheDialog.dismiss();
                }
            });
        }
        cleanCacheDialog.initFocus(true);
        cleanCacheDialog.show();
    }

    private void doLogout() {
        new LogoutAPI(userInfo).listener(new LogoutAPI.OnLogoutListener() {
            @Override
            public void onStart(APIInfo info) {
            }

            @Override
            public void onSuccess(APIInfo info) {
                // Success and failure both lead to the login screen, so a failed server logout
                // still ends the session on this device.
                gotoLoginActivity();
            }

            @Override
            public void onFailure(APIInfo info, int code, String msg) {
                gotoLoginActivity();
            }
        }).logout();
    }

    private void gotoLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, including this settings
        // screen, so Back cannot return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

}
