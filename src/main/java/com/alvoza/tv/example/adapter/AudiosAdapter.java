/*
 * Binds each OSFile into the shared file-row layout, showing name, time, size and a small icon
 * loaded with Glide. It swaps the row background when focus changes, and on gaining focus it
 * reports a shifted position to an optional listener.
 */
package com.alvoza.tv.example.adapter;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.utils.TimerUtils;

import java.util.List;

public class AudiosAdapter extends BaseQuickAdapter<OSFile, BaseViewHolder> {
    private int selected = -1;
    private FilesAdapter.OnFocusListener mOnFocusListener;

    public AudiosAdapter(UserInfo userInfo, List<OSFile> list) {
        super(R.layout.layout_item_files, list);
    }

    public void setOnFocusListener(FilesAdapter.OnFocusListener onFocusListener) {
        mOnFocusListener = onFocusListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, OSFile item) {
        // 设置值
        helper.setText(R.id.txt_name, item.getName());
        // When getFmtTime returns exactly this string, the row shows the current time formatted by
        // TimerUtils.getYearTime. getFmtTime must not return null.
        if (item.getFmtTime().equals("1970-01-01 08:00:00")) {
            helper.setText(R.id.txt_time, TimerUtils.getYearTime(System.currentTimeMillis()));
        } else {
            helper.setText(R.id.txt_time, item.getFmtTime());
        }
        helper.setText(R.id.txt_size, item.getFmtSize());
        Glide.with(mContext)
                .load(item.icon())
                .apply(new RequestOptions().centerCrop())
                .into((ImageView) helper.getView(R.id.image_view));

        // A new listener is attached on every bind, so it always captures the holder that is
        // currently bound.
        helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    helper.itemView.setBackgroundResource(R.drawable.bg_list_item_selected);
                    if (mOnFocusListener != null) {
                        // Reports the layout position minus one, so a row at position 3 is
                        // reported as 2.
                        mOnFocusListener.onFocus(helper.getPosition() - 1);
                        Log.d(TAG, "convert: SELECTED" + helper.getPosition());
                    }
                } else {
                    helper.itemView.setBackgroundResource(R.drawable.bg_list_item_normal);
                    Log.d(TAG, "convert: FOCUS" + helper.getPosition());
                }
            }
        });
    }

    public void select(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public interface OnFocusListener {
        void onFocus(int position);
    }
}
