/*
 * Builds and shows a full-width upgrade dialog from the pending upgrade info held by Beta, filling
 * in version, size, publish date and release notes in an inflated layout. The constructor does all
 * the work. It inflates the views, wires the buttons and fills the text through initUpgrade. It
 * creates and shows the Dialog only when upgrade info exists. Confirm dismisses the dialog,
 * registers the download listener and starts the download, and the listener's completion callback
 * hands the saved file to Beta for install.
 */
package com.alvoza.tv.example.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.utils.FileUtils;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

public class UpgradePopupView {
    private Activity mContext;

    private static final String TAG = "UpgradePopupView";
    private Dialog dialog;

    private LinearLayout mRootLayout ;
    private Animation mInAnim;
    private Animation mOutAnim;
    private TextView mVersionTv;
    private TextView mSizeTv;
    private TextView mTimeTv;
    private TextView mContentTv;
    private Button mCancelBtn;
    private Button mConfirmBtn;

    /**
     * With a null activity nothing is built, so every field stays null and a later dismiss call
     * does nothing.
     */
    public UpgradePopupView(Activity context) {
        if (context == null) {
            Log.d(TAG, "UpgradePopupView: context == null");
            return;
        }
        this.mContext = context;
        //加载布局文件
        View view = LayoutInflater.from(context).inflate(R.layout.layout_upgrade, null);
        //加载动画
        mRootLayout = view.findViewById(R.id.layout_root);
        mInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
        // Both slide animations are forced to 300 ms, whatever duration their anim resources
        // declare.
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
        mOutAnim.setDuration(300);

        //获取各控件
        mVersionTv = view.findViewById(R.id.txt_ver);
        mSizeTv = view.findViewById(R.id.txt_size);
        mTimeTv = view.findViewById(R.id.txt_time);
        mContentTv = view.findViewById(R.id.txt_content);
        // Scrolling movement lets long release notes scroll inside the text view instead of being
        // cut off.
        mContentTv.setMovementMethod(ScrollingMovementMethod.getInstance());

        mCancelBtn = view.findViewById(R.id.btn_dialog_left);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mConfirmBtn = view.findViewById(R.id.btn_dialog_right);
        // Focus starts on confirm, so a key press with no prior navigation acts on the upgrade
        // button.
        mConfirmBtn.requestFocus();
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The listener is registered before startDownload so the install callback is in
                // place when the download reports back.
                Beta.registerDownloadListener(mDownloadListener);
                Beta.startDownload();
            }
        });

        // This must run after the text views are found, because initUpgrade writes into them; when
        // it returns false no Dialog is created and dialog stays null.
        boolean hasData = initUpgrade();
        if (!hasData){
            // 没有升级信息不启动
            return;
        }

        dialog = new Dialog(mContext, R.style.MiDialogTheme);
        dialog.setContentView(view);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // The root view is stretched to the screen width in pixels, for example 1920 on a
        // 1920x1080 display.
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        dialog.setCanceledOnTouchOutside(false);

        // 带滚动条的textview可能会获取焦点，需要禁止
        mRootLayout.setFocusable(false);
        dialog.getWindow().setGravity(Gravity.CENTER);

        // Showing is skipped when the activity is finishing, since a dialog cannot be shown on a
        // finishing activity's window.
        if (dialog != null && !dialog.isShowing() && !context.isFinishing()) {
            Log.d(TAG, "UpgradePopupView: show dialog");
            //开启动画
            mRootLayout.startAnimation(mInAnim);
            dialog.show();
        }
    }

    /**
     * Acts only on a showing dialog, so repeated calls, or calls when no upgrade info existed, do
     * nothing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()){
            //开启动画
            mRootLayout.startAnimation(mOutAnim);
            dialog.dismiss();
        }
    }

    /**
     * Returns true only when Beta holds upgrade info. Each field is formatted through its string
     * resource template. publishTime is divided by 1000 before it is passed to the yyyy-MM-dd
     * formatter, so 1700000000000 becomes 1700000000.
     */
    private boolean initUpgrade(){
        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
        if (upgradeInfo == null){
            Log.d(TAG,"initUpgrade: 无升级信息" );
            return false;
        }

        String ver = String.format(mContext.getResources().getString(R.string.txt_upgrade_version),upgradeInfo.versionName);
        String size = String.format(mContext.getResources().getString(R.string.txt_upgrade_size), FileUtils.fmtFileSize(upgradeInfo.fileSize));
        String time = String.format(mContext.getResources().getString(R.string.txt_upgrade_time), FileUtils.fmtTimeByZone(upgradeInfo.publishTime/1000, "yyyy-MM-dd"));
        mVersionTv.setText(ver);
        mSizeTv.setText(size);
        mTimeTv.setText(time);
        mContentTv.setText(upgradeInfo.newFeature);
        return true;
    }

    /**
     * Progress and failure are only logged here, and a failed download leaves no retry.
     */
    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onReceive(DownloadTask downloadTask) {
            Log.d(TAG, "onCompleted: onReceive = " + downloadTask);
        }

        @Override
        public void onCompleted(DownloadTask downloadTask) {
            Log.d(TAG, "onCompleted: downloadTast = " +
                    downloadTask.getSaveFile().getPath());
            // The saved file from the finished task goes straight to Beta's installer.
            Beta.installApk(downloadTask.getSaveFile());
        }

        @Override
        public void onFailed(DownloadTask downloadTask, int code, String msg) {
            Log.d(TAG, "onCompleted: fail = " + msg);
        }
    };
}
