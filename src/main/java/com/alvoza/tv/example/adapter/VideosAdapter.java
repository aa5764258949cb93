/*
 * Binds videos into a grid of rounded thumbnails loaded from each OSFile with userInfo, using one
 * placeholder for both loading and error. Focus colors the thumbnail border and shows the play
 * icon, and losing focus reverses both.
 */
package com.alvoza.tv.example.adapter;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class VideosAdapter extends BaseQuickAdapter<OSFile, BaseViewHolder> {

    private int selected = 0;
    private UserInfo userInfo;

    public VideosAdapter(UserInfo userInfo, List<OSFile> list) {
        super(R.layout.layout_item_videos, list);
        // userInfo is required to build each thumbnail load.
        this.userInfo = userInfo;
    }

    @Override
    protected void convert(BaseViewHolder helper, OSFile item) {
        RoundedImageView imageView = helper.getView(R.id.image_view);
        // Both views are looked up once per bind so the focus lambda can reuse them.
        ImageView playView = helper.getView(R.id.imageView_play);

        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.pic_placeholder_grid_item)
                .error(R.drawable.pic_placeholder_grid_item)
                .centerCrop();
        Glide.with(mContext)
                .load(item.thumbnail(userInfo))
                .apply(options)
                .into(imageView);

        // A new listener is attached on every bind so it captures this holder's views.
        helper.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                int borderColor = mContext.getResources().getColor(R.color.bg_item_grid_layout);
                imageView.setBorderColor(borderColor);
                // The play icon is shown only on the focused item.
                playView.setVisibility(View.VISIBLE);
            } else {
                int borderColor = mContext.getResources().getColor(R.color.transparent);
                imageView.setBorderColor(borderColor);
                // INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not
                // shift as focus moves.
                playView.setVisibility(View.INVISIBLE);
            }
        });
    }

}
