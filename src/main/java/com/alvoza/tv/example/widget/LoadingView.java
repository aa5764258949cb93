/*
 * Single loading dialog for the process: each show first tears down the dialog before it, then
 * builds a fresh one on the given activity with a text resource, cancelability, dismiss listener
 * and optional timeout. Every overload ends in the five-argument show. A main-looper handler runs
 * the timeout; dismiss cancels it, closes the dialog while its activity's window still exists, and
 * drops both references.
 */
package com.alvoza.tv.example.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.alvoza.tv.example.R;

/**
 * 全局加载框（单例），每次显示时在当前 Activity 上新建对话框；seconds > 0 时到时自动关闭。
 */
public class LoadingView {

    private static LoadingView instance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in dismiss cancels exactly the pending
     * timeout.
     */
    private final Runnable mAutoDismiss = this::dismiss;
    private Dialog mDialog;
    private Activity mActivity;

    public static LoadingView getInstance() {
        if (instance == null) {
            instance = new LoadingView();
        }
        return instance;
    }

    public void show(Activity activity) {
        show(activity, R.string.loading);
    }

    public void show(Activity activity, int msgId) {
        show(activity, msgId, false);
    }

    public void show(Activity activity, int msgId, boolean cancelable) {
        // -1 means no timeout.
        show(activity, msgId, cancelable, -1, null);
    }

    public void show(Activity activity, int msgId, int seconds, DialogInterface.OnDismissListener listener) {
        show(activity, msgId, false, seconds, listener);
    }

    public void show(Activity activity, int msgId, boolean cancelable, int seconds, DialogInterface.OnDismissListener listener) {
        // Closing the old dialog here also runs its dismiss listener before the new dialog
        // appears.
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mActivity = activity;
        mDialog = new Dialog(activity, R.style.MiDialogTheme);
        mDialog.setContentView(R.layout.widget_loading);
        ((TextView) mDialog.findViewById(R.id.widget_loading_text)).setText(msgId);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(listener);
        mDialog.show();
        if (seconds > 0) {
            // Multiplied as a long: seconds = 3 posts the dismiss 3000 ms later.
            mHandler.postDelayed(mAutoDismiss, seconds * 1000L);
        }
    }

    public boolean isShown() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        mHandler.removeCallbacks(mAutoDismiss);
        // With no dialog tracked, only the pending timeout is cleared.
        if (mDialog != null) {
            // 所属 Activity 已销毁时窗口已不存在，只丢弃引用
            if (mDialog.isShowing() && !mActivity.isDestroyed()) {
                mDialog.dismiss();
            }
            mDialog = null;
            mActivity = null;
        }
    }
}
