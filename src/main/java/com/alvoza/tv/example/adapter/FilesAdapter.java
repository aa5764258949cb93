/*
 * Binds OSFile rows into the file-row layout and picks the icon by type. Images and videos load a
 * thumbnail built with userInfo and fall back to a type-specific error icon, while other entries
 * use iconBig. During a bind, the row whose adapter position equals selected requests focus and is
 * highlighted, so select() moves focus by rebinding every row. After that, focus changes swap the
 * background and the folder icon between normal and selected versions and notify the listener.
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

import java.util.List;

public class FilesAdapter extends BaseQuickAdapter<OSFile, BaseViewHolder> {
    /**
     * Starts at 0, so the first row takes focus on the first bind.
     */
    private int selected = 0;
    /**
     * Passed to thumbnail() to build image and video thumbnail loads.
     */
    private UserInfo userInfo;
    private OnFocusListener mOnFocusListener;

    public FilesAdapter(UserInfo userInfo, List<OSFile> list) {
        super(R.layout.layout_item_files, list);
        this.userInfo = userInfo;
    }

    public void setOnFocusListener(OnFocusListener onFocusListener) {
        mOnFocusListener = onFocusListener;
    }

    @Override
    protected void convert(BaseViewHolder helper, OSFile item) {
        // 设置值
        helper.setText(R.id.txt_name, item.getName());
        if (item.getFmtTime().equals("1970-01-01 08:00:00")) {
            // Shows a fixed label in place of this exact time string. getFmtTime must not return
            // null.
            helper.setText(R.id.txt_time, "未知时间");
        } else {
            helper.setText(R.id.txt_time, item.getFmtTime());
        }
        helper.setText(R.id.txt_size, item.getFmtSize());

        // Checks image, then video, then everything else. Directories fall into the last branch on
        // a plain bind and get a folder icon only in the selected or focus paths below.
        if (item.isImage()) {
            Glide.with(mContext)
                    .load(item.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_pic))
                    .into((ImageView) helper.getView(R.id.image_view));
        } else if (item.isVideo()) {
            Glide.with(mContext)
                    .load(item.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_video))
                    .into((ImageView) helper.getView(R.id.image_view));
        } else {
            Glide.with(mContext)
                    .load(item.iconBig())
                    .apply(new RequestOptions().centerCrop())
                    .into((ImageView) helper.getView(R.id.image_view));
        }

        // Compares the adapter position. Requesting focus here fires the focus listener only if
        // that listener is already attached, and it is attached later in this method.
        if (helper.getAdapterPosition() == selected) {
            helper.convertView.requestFocus();
            helper.itemView.setBackgroundResource(R.drawable.bg_list_item_selected);
            // The selected row shows the selected folder icon. Images and videos are reloaded here
            // without an error drawable.
            if (item.isDirectory()) {
                Glide.with(mContext)
                        .load(R.drawable.icon_folder_s)
                        .apply(new RequestOptions().centerCrop())
                        .into((ImageView) helper.getView(R.id.image_view));
            } else if (item.isImage() || item.isVideo()) {
                Glide.with(mContext)
                        .load(item.thumbnail(userInfo))
                        .apply(new RequestOptions().centerCrop())
                        .into((ImageView) helper.getView(R.id.image_view));
            } else {
                Glide.with(mContext)
                        .load(item.iconBig())
                        .apply(new RequestOptions().centerCrop())
                        .into((ImageView) helper.getView(R.id.image_view));
            }
        }

        helper.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the row is highlighted and its icon reloaded by type, with
                // folders switching to the selected icon.
                if (hasFocus) {
                    Log.d(TAG, "onFocusChange: pos " + helper.getPosition());
                    helper.itemView.setBackgroundResource(R.drawable.bg_list_item_selected);
                    if (item.isDirectory()) {
                        Glide.with(mContext)
                                .load(R.drawable.icon_folder_s)
                                .apply(new RequestOptions().centerCrop())
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else if (item.isImage()) {
                        Glide.with(mContext)
                                .load(item.thumbnail(userInfo))
                                .apply(new RequestOptions().centerCrop().error(R.drawable.icon_pic))
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else if (item.isVideo()) {
                        Glide.with(mContext)
                                .load(item.thumbnail(userInfo))
                                .apply(new RequestOptions().centerCrop().error(R.drawable.icon_video))
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else {
                        Glide.with(mContext)
                                .load(item.iconBig())
                                .apply(new RequestOptions().centerCrop())
                                .into((ImageView) helper.getView(R.id.image_view));
                    }

                    if (mOnFocusListener != null) {
                        // Only a gain of focus is reported, and it reports the layout position
                        // minus one, so position 4 arrives as 3.
                        mOnFocusListener.onFocus(helper.getPosition() - 1);
                    }
                } else {
                    helper.itemView.setBackgroundResource(R.drawable.bg_list_item_normal);
                    // On losing focus the normal background and the normal folder icon come back,
                    // and thumbnails reload with their error icons.
                    if (item.isDirectory()) {
                        Glide.with(mContext)
                                .load(R.drawable.icon_folder)
                                .apply(new RequestOptions().centerCrop())
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else if (item.isImage()) {
                        Glide.with(mContext)
                                .load(item.thumbnail(userInfo))
                                .apply(new RequestOptions().centerCrop().error(R.drawable.icon_pic))
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else if (item.isVideo()) {
                        Glide.with(mContext)
                                .load(item.thumbnail(userInfo))
                                .apply(new RequestOptions().centerCrop().error(R.drawable.icon_video))
                                .into((ImageView) helper.getView(R.id.image_view));
                    } else {
                        Glide.with(mContext)
                                .load(item.iconBig())
                                .apply(new RequestOptions().centerCrop())
                                .into((ImageView) helper.getView(R.id.image_view));
                    }
                }
            }
        });

    }

    /**
     * Takes an adapter position. For example, select(2) rebinds every row, and the row at adapter
     * position 2 requests focus.
     */
    public void select(int selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    public interface OnFocusListener {
        void onFocus(int position);
    }
}
