/*
 * Fixed-layout dialog whose icon, prompt and message are filled by setters; the message line and
 * the confirm button appear only after their setters run. The button's click handler is wired once
 * in the constructor, closes the dialog and then calls whichever listener was set last.
 */
package com.alvoza.tv.example.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoza.tv.example.R;

/**
 * 扫码登录状态对话框（已扫描 / 已取消 / 已过期）：图标、提示、可选说明和可选的确认按钮。
 */
public class LoginAuthDialog extends Dialog {

    private final ImageView mImageView;
    private final TextView mPromptTv;
    private final TextView mMessageTv;
    private final Button mYesBtn;
    /**
     * May stay null; the button then only closes the dialog.
     */
    private onYesOnclickListener yesOnclickListener;

    public LoginAuthDialog(Context context) {
        super(context, R.style.MiDialogTheme);
        setContentView(R.layout.widget_auth_dialog);
        mImageView = findViewById(R.id.widget_auth_image);
        mPromptTv = findViewById(R.id.widget_auth_prompt);
        mMessageTv = findViewById(R.id.widget_auth_message);
        mYesBtn = findViewById(R.id.widget_auth_yes);
        // 确认后先关闭对话框，再交给调用者（例如重新获取二维码）
        mYesBtn.setOnClickListener(v -> {
            dismiss();
            if (yesOnclickListener != null) yesOnclickListener.onYesClick();
        });
    }

    public void setDialogImage(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setPromptText(String text) {
        mPromptTv.setText(text);
    }

    public void setMessageText(String text) {
        mMessageTv.setText(text);
        // This class never hides the message line again once it is shown.
        mMessageTv.setVisibility(View.VISIBLE);
    }

    public void setYesOnclickListener(String text, onYesOnclickListener listener) {
        // A null text keeps the button label from the layout.
        if (text != null) mYesBtn.setText(text);
        yesOnclickListener = listener;
        mYesBtn.setVisibility(View.VISIBLE);
        // Focus goes to the button so the remote's centre key confirms right away.
        mYesBtn.requestFocus();
    }

    public interface onYesOnclickListener {
        void onYesClick();
    }
}
