/*
 * Two-button confirm dialog with a message; the click handlers are wired once in the constructor
 * and look up the listeners at click time, so listeners can be set or replaced after construction.
 */
package com.alvoza.tv.example.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.alvoza.tv.example.R;

/**
 * 确认对话框（退出登录、清理缓存等）：一行提示和 是/否 两个按钮，按钮事件交给调用者处理。
 */
public class TVDialog extends Dialog {

    private final TextView mMessageTv;
    private final Button mYesBtn;
    private final Button mNoBtn;
    private onYesOnclickListener yesOnclickListener;
    private onNoOnclickListener noOnclickListener;

    public TVDialog(Context context) {
        super(context, R.style.MiDialogTheme);
        setContentView(R.layout.widget_tv_dialog);
        mMessageTv = findViewById(R.id.widget_dialog_message);
        mYesBtn = findViewById(R.id.widget_dialog_yes);
        mNoBtn = findViewById(R.id.widget_dialog_no);
        // 没有设置监听时按钮只关闭对话框
        mYesBtn.setOnClickListener(v -> {
            // With a listener set, the dialog stays open unless the listener dismisses it.
            if (yesOnclickListener != null) yesOnclickListener.onYesClick();
            else dismiss();
        });
        mNoBtn.setOnClickListener(v -> {
            if (noOnclickListener != null) noOnclickListener.onNoClick();
            else dismiss();
        });
    }

    public void setMessage(String message) {
        mMessageTv.setText(message);
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        // A null text keeps the label from the layout.
        if (text != null) mYesBtn.setText(text);
        // Passing a null listener brings back the close-only click.
        yesOnclickListener = listener;
    }

    public void setNoOnclickListener(String text, onNoOnclickListener listener) {
        if (text != null) mNoBtn.setText(text);
        noOnclickListener = listener;
    }

    /** 遥控器初始焦点：true 落在“是”，false 落在“否”。 */
    public void initFocus(boolean yes) {
        (yes ? mYesBtn : mNoBtn).requestFocus();
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }

    public interface onNoOnclickListener {
        void onNoClick();
    }
}
