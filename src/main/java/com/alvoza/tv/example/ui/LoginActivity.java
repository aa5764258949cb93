/*
 * Shows a QR code for a one-time auth code fetched from the server and polls that code's status
 * until the sign-in is approved, cancelled or expired, while also showing a clock and the Wi-Fi
 * signal. getAuthCode fetches the code, draws it and starts UIThread, which posts MSG_REFRESH_UI
 * to the main-thread handler once a second. Each message runs refreshToken for the current genCode
 * and refreshes the Wi-Fi icon. The lifecycle pauses polling in onPause, resumes it in onResume
 * and stops it in onDestroy. Approval stores the session in SessionManager, and doLogin then opens
 * MainActivity.
 */
package com.alvoza.tv.example.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.GenCodeDetailAPI;
import com.alvoza.tv.example.api.LoginAPI;
import com.alvoza.tv.example.api.LoginGenCodeAPI;
import com.alvoza.tv.example.constant.Constants;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.TimerUtils;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.widget.LoginAuthDialog;
import com.alvoza.tv.example.widget.TVDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private ImageView mCodeImageView;

    private LoginAuthDialog cancelDialog;
    private LoginAuthDialog overTimeDialog;
    private LoginAuthDialog successDialog;

    private String genCode = "";
    private static final int MSG_REFRESH_UI = 10;

    private TextView mDateTxt, mTimeTxt, mWeekdayTxt;
    private TimerUtils timer = TimerUtils.getInstance();
    /**
     * Receives clock ticks from the shared TimerUtils only between onResume and onPause. For
     * example, month 3, day 7, hour 9 and minute 5 give "03/07" and "09:05".
     */
    private TimerUtils.OnTimerChangedListener listener = new TimerUtils.OnTimerChangedListener() {
        @SuppressLint("DefaultLocale")
        @Override
        public void onChanged(int month, int day, int hour, int minute, int weekday) {
            mDateTxt.setText(String.format("%02d/%02d", month, day));
            mTimeTxt.setText(String.format("%02d:%02d", hour, minute));
            // A weekday of 7 or more is not a valid index into WEEK_DAY, so the weekday label
            // keeps its previous text.
            if (weekday < 7) {
                mWeekdayTxt.setText(Constants.WEEK_DAY[weekday]);
            }
        }
    };

    private ImageView mWifiIv;
    private TextView mLoginTip1, mLoginTip2;

    /**
     * Null until the first code arrives, and set back to null after a stop, so that
     * startRefreshUIThread can build a new thread.
     */
    private UIThread mThread = null;
    /** A sign-in to the NAS with the approved code is under way. */
    private boolean loggingIn = false;
    public WifiInfo mWifiInfo;
    public WifiManager mWifiManager;

    /**
     * Built as a field on the main thread, so it binds to the main looper and handleMessage may
     * touch views that the polling thread cannot.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                // Reads the genCode field on each tick, so a newly fetched code is polled without
                // restarting the thread.
                refreshToken(genCode);
                checkWifiState();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart; the method returns early if a Dexter request is still pending.
        checkStoragePermission();
        timer.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();
    }

    /**
     * Picks one of four signal icons from the RSSI in dBm. For example, -65 falls in the -70..-50
     * band and shows wifi_3. A reading of exactly -50, -70 or -80, or of 0 and above, matches no
     * branch and leaves the current icon in place.
     */
    public void checkWifiState()
    {

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (null != mWifiManager) mWifiInfo = mWifiManager.getConnectionInfo();

        if (isWifiConnect()) {
            int level = mWifiInfo.getRssi();
            if (level > -50 && level < 0){
                mWifiIv.setImageResource(R.drawable.wifi_4);
            }else if (level > -70 && level < -50){
                mWifiIv.setImageResource(R.drawable.wifi_3);
            }else if (level > -80 && level < -70){
                mWifiIv.setImageResource(R.drawable.wifi_2);
            }else if (level > -100 && level < -80){
                mWifiIv.setImageResource(R.drawable.wifi_1);
            }
            Log.d(TAG, "checkWifiState: "+level);
        }else{
            mWifiIv.setImageResource(R.drawable.wifi_no);
        }
    }

    public boolean isWifiConnect()
    {
        // An IP address of 0, or no connection info, counts as not connected even while Wi-Fi is
        // switched on.
        int ipAddress = (mWifiInfo == null ? 0 :
                mWifiInfo.getIpAddress());
        if (mWifiManager.isWifiEnabled() && ipAddress != 0)
            return true;
        else return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume fetches a fresh code, so returning to the screen always shows a new QR code.
        getAuthCode();

        // Has no effect on the first resume because no thread exists yet; getAuthCode's success
        // starts it.
        resumeRefreshUIThread();

        timer.setOnTimerChangedListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        timer.removeOnTimerChangedListener(listener);
        pauseRefreshUIThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            // The centre D-pad key asks for a new code. The event still goes on to the superclass
            // afterwards.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                getAuthCode();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {
        mDateTxt = $(R.id.tv_timer_date);
        mTimeTxt = $(R.id.tv_timer_time);
        mWeekdayTxt = $(R.id.tv_timer_week);
        mWifiIv = $(R.id.iv_wifi);

        LinearLayout layout_tab = $(R.id.layout_tab_content);
        layout_tab.setVisibility(View.GONE);

        ImageView ivAvatar = $(R.id.iv_avatar);
        ivAvatar.setVisibility(View.GONE);

        mCodeImageView = $(R.id.invite_code);
        mLoginTip1 = $(R.id.login_tip1);
        mLoginTip2 = $(R.id.login_tip2);
    }

    /**
     * Resets both tips and requests a new code. Polling starts only when the request succeeds; on
     * failure only a toast appears and no thread is started.
     */
    private void getAuthCode() {
        mLoginTip1.setText(R.string.tip_Text1_default);
        mLoginTip2.setText(R.string.tip_Text2_default);

        LoginGenCodeAPI api = new LoginGenCodeAPI();
        api.listener(new LoginGenCodeAPI.OnLoginListener() {
            @Override
            public void onStart(APIInfo api) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(APIInfo api, String code) {
                dismissLoading();
                genCode = code;

                // The QR payload is "auth_code=" followed by the code, and genCode keeps the bare
                // code for the status requests.
                String codeContent = "auth_code=" + code;
                Bitmap bitmap = Create2DCode(codeContent, 200, 200);
                mCodeImageView.setImageBitmap(bitmap);

                // Polls once at once, so the status does not wait a full second for the first
                // thread tick.
                refreshToken(genCode);

                startRefreshUIThread();
            }

            @Override
            public void onFailure(APIInfo api, int code, String message) {
                dismissLoading();
                ToastHelper.showToast(message);
            }
        });
        api.genCode();
    }

    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     */
    public static Bitmap Create2DCode(String url, int width, int height) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Level H error correction and a 1-module margin are set. deleteWhite then trims the
            // border anyway, so the returned bitmap is sized to the symbol rather than to the
            // requested 200 by 200.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, width, height, hints);
             // Width and height are read again after trimming because the pixel array and bitmap
             // must match the smaller matrix.
             bitMatrix = deleteWhite(bitMatrix);// 删除白边
            width = bitMatrix.getWidth();
            height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // Pixels are stored row-major at y * width + x. For example, with width
                        // 150 the module at x=3, y=2 goes to index 303.
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private static BitMatrix deleteWhite(BitMatrix matrix) {
        // getEnclosingRectangle gives left, top, width and height of the set modules. For a matrix
        // with no set modules it returns null, which makes the next line throw, and Create2DCode's
        // catch turns that into a null bitmap.
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        // Copies a region of rec[2]+1 by rec[3]+1 cells starting at (rec[0], rec[1]) into the
        // origin of the new matrix. For example, {10, 12, 180, 180} yields a 181 by 181 matrix.
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    private void startRefreshUIThread() {
        // Starts a thread only when none is running, so repeated code fetches never run two
        // pollers side by side.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * Only raises a flag, so the thread sees it at the top of its next pass and may post one more
     * tick after onPause.
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            // The reference is dropped so that the next successful getAuthCode creates a fresh
            // thread; a stopped Thread cannot be started again.
            mThread.stopThread();
            mThread = null;
        }
    }


    public class UIThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                // A paused thread stays blocked in wait() until resumeThread calls notify() on the
                // same monitor; pause is read again under it, so a resume just before wait() counts.
                if (pause) {
                    try {
                        synchronized (this) {
                            while (pause) wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // The Message is sent to the main thread, and the polling thread never touches
                    // views itself.
                    Message message = new Message();
                    message.what = MSG_REFRESH_UI;
                    handler.sendMessage(message);
                    // Sleeping after sending sets the pace to roughly one status request per
                    // second.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // Must run while holding the same monitor the thread waits on; notify outside
                // synchronized would throw IllegalMonitorStateException.
                notify();
            }
        }

        void pauseThread() {
            pause = true;
        }

        void stopThread() {
            stop = true;
            // The interrupt breaks a sleep or wait so the loop can see stop without waiting out
            // its pause.
            interrupt();
        }
    }

    /**
     * Asks the server for the status of a code and branches on its "state" field. -2 means expired
     * and -1 means cancelled; both stop polling. 0 changes nothing, 1 carries credentials and
     * starts the login, and 2 shows the scanned dialog.
     */
    public void refreshToken(String code) {
        GenCodeDetailAPI genCodeApi = new GenCodeDetailAPI();
        genCodeApi.listener(new GenCodeDetailAPI.OnLoginListener() {
            @Override
            public void onStart(APIInfo api) {
                // nothing
            }

            @Override
            public void onSuccess(APIInfo api, String result) {
                try {
                    JSONObject json = new JSONObject(result);

                    // A reply without a "state" field, or a state-1 reply missing any credential
                    // field, throws JSONException, which is rethrown unchecked on the main thread.
                    int state = json.getInt("state");
                    //发现授权过期之后 立马停止继续检测， 弹出过期 显示过期信息
                    if (state == -2) {
                        showAuthOverTimeDialog();
                        stopRefreshUIThread();
                    } else if (state == -1) {
                        // A scanned dialog may still be open from an earlier state-2 poll, so it
                        // is closed before the failure dialog appears.
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.cancel();
                        }
                        showAuthCancelTimeDialog();
                        stopRefreshUIThread();
                    } else if (state == 0) {
                        //Nothing here.
                    } else if (state == 1 && !loggingIn) {
                        if (successDialog != null && successDialog.isShowing()) {
                            successDialog.cancel();
                        }

                        String sn = json.getString("sn");
                        String lan_ip = json.getString("lan_ip");
                        String auth_uid = json.getString("auth_uid");
                        String access_token = json.getString("access_token");
                        String refresh_token = json.getString("refresh_token");
                        long expired_at = json.getLong("expired_at");

                        userInfo = new UserInfo(auth_uid, sn, lan_ip, access_token, refresh_token, expired_at);
                        SessionManager.getInstance().update(userInfo);

                        // Polling is not stopped for state 1. If login fails, the next poll
                        // reaching state 1 calls this again; while one runs, polls start none.
                        doLogin();
                    } else if (state == 2) {
                        // Each state-2 poll calls show again; the dialog is created only once and
                        // then reused.
                        showAuthSuccessTimeDialog();
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(APIInfo api, int code, String message) {
                //Nothing here
            }
        });
        genCodeApi.genDetail(code);
    }

    /**
     * The dialog is built on first use and reused afterwards. Its button calls getAuthCode, which
     * starts a new poller because stopRefreshUIThread has already cleared mThread.
     */
    public void showAuthOverTimeDialog() {
        mLoginTip2.setText(R.string.tip_Text2_timeout);
        if (overTimeDialog == null) {
            overTimeDialog = new LoginAuthDialog(this);
            overTimeDialog.setDialogImage(R.mipmap.icon_fail);
            overTimeDialog.setPromptText(getResources().getString(R.string.auth_overtime));
            overTimeDialog.setMessageText(getResources().getString(R.string.refresh_ok));
            overTimeDialog.setYesOnclickListener(getResources().getString(R.string.yes),
                new LoginAuthDialog.onYesOnclickListener() {
                   @Override
                   public void onYesClick() {
                       getAuthCode();
                       mLoginTip2.setText(R.string.tip_Text2_default);
                   }
            });
        }
        overTimeDialog.show();
    }

    /**
     * Works like the expired dialog but sets failure tips. Confirming restores the default tips
     * after asking for a new code.
     */
    public void showAuthCancelTimeDialog() {
        mLoginTip1.setText(R.string.tip_Text1_failed);
        mLoginTip2.setText(R.string.tip_Text2_failed);

        if (cancelDialog == null) {
            cancelDialog = new LoginAuthDialog(this);
            cancelDialog.setDialogImage(R.mipmap.icon_fail);
            cancelDialog.setPromptText(getResources().getString(R.string.auth_failed));
            cancelDialog.setYesOnclickListener(getResources().getString(R.string.yes),
                new LoginAuthDialog.onYesOnclickListener() {
                    @Override
                    public void onYesClick() {
                        getAuthCode();
                        mLoginTip1.setText(R.string.tip_Text1_default);
                        mLoginTip2.setText(R.string.tip_Text2_default);
                    }
            });
        }
        cancelDialog.show();
    }

    public void showAuthSuccessTimeDialog() {
        mLoginTip1.setText(R.string.scan_success);
        mLoginTip2.setText(R.string.tip_Text2_success);

        if (successDialog == null) {
            successDialog = new LoginAuthDialog(this);
            successDialog.setDialogImage(R.mipmap.icon_success);
            successDialog.setPromptText(getResources().getString(R.string.scan_success));
        }
        // A dim amount of 0 keeps the QR screen behind the dialog undimmed.
        successDialog.getWindow().setDimAmount(0);
        successDialog.show();
    }


    private void gotoMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    private void doLogin() {
        // Set before the request goes out so that state-1 polls arriving meanwhile do not start a
        // second login.
        loggingIn = true;
        // Uses the UserInfo that refreshToken has just built and stored in SessionManager.
        LoginAPI loginAPI = new LoginAPI(userInfo.getAddress());

        loginAPI.listener(new LoginAPI.OnLoginListener() {
            @Override
            public void onStart(APIInfo api) {

            }

            @Override
            public void onSuccess(APIInfo api) {
                showToast(R.string.success_login);
                gotoMainActivity();
            }

            @Override
            public void onFailure(APIInfo api, int code, String message) {
                // Clearing the flag lets the next state-1 poll build the credentials again and
                // retry the login.
                loggingIn = false;
                ToastHelper.showToast(R.string.tip_request_failed);
            }
        }).login(userInfo.getSession());

    }

    @SuppressLint("InlinedApi")
    protected void checkStoragePermission() {
        if (Dexter.isRequestOngoing()) {
            return;
        }
        Dexter.checkPermissions(new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                                        // If either storage permission is refused, a dialog is
                                        // shown whose two buttons both close this screen.
                                        if (!report.areAllPermissionsGranted()) {

                                            TVDialog normalDialog = new TVDialog(LoginActivity.this);
                                            normalDialog.setMessage(getResources().getString(R.string.permission_denied_storage));
                                            normalDialog.setYesOnclickListener(getResources().getString(R.string.yes),
                                                    () -> {
                                                        LoginActivity.this.finish();
                                                        normalDialog.dismiss();
                                                    });
                                            normalDialog.setNoOnclickListener(getResources().getString(R.string.no),
                                                    () -> {
                                                        LoginActivity.this.finish();
                                                        normalDialog.dismiss();
                                                    });
                                            normalDialog.show();
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                                        // Continues the system request without showing any
                                        // explanation of its own.
                                        token.continuePermissionRequest();
                                    }
                                }, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
