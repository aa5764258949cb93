/*
 * Section adapter with two layouts. Header rows show the section's header text, and content rows
 * load the wrapped item's thumbnail, built with userInfo, into a rounded image. The image border
 * is colored while the row has focus and made transparent when it loses it.
 */
package com.alvoza.tv.example.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.TimelineSection;
import com.alvoza.tv.example.model.UserInfo;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class TimelineAdapter extends BaseSectionQuickAdapter<TimelineSection, BaseViewHolder> {

    private UserInfo userInfo;

    /**
     * The activity argument is not stored, and context comes from the base adapter's mContext.
     */
    public TimelineAdapter(Activity activity, UserInfo userInfo, List<TimelineSection> section) {
        // The first layout is for content rows and the second is for header rows.
        super(R.layout.layout_item_image_timeline, R.layout.layout_item_timeline_header, section);
        this.userInfo = userInfo;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void convert(BaseViewHolder helper, TimelineSection item) {
        RoundedImageView imageView = helper.getView(R.id.image_view);
        // The same drawable is used while loading and on error, and the image is center-cropped.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.pic_placeholder_grid_item)
                .error(R.drawable.pic_placeholder_grid_item)
                .centerCrop();
        Glide.with(mContext)
                .load(item.t.thumbnail(userInfo))
                .apply(options)
                .into(imageView);

        // Only the border color changes on focus, so the thumbnail is not reloaded.
        helper.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                int borderColor = mContext.getResources().getColor(R.color.bg_item_grid_layout);
                imageView.setBorderColor(borderColor);
            } else {
                int borderColor = mContext.getResources().getColor(R.color.transparent);
                imageView.setBorderColor(borderColor);
            }
        });
    }

    @Override
    protected void convertHead(BaseViewHolder helper, TimelineSection item) {
        // Header rows carry only the header string.
        helper.setText(R.id.tv_location_header, item.header);
    }
}
