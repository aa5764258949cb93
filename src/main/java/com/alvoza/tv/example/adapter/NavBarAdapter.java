/*
 * Binds navigation sections into an icon-and-title row. Every row is drawn dimmed with its normal
 * icon, except position 0, which gets the brighter color and its selected icon at bind time.
 */
package com.alvoza.tv.example.adapter;

import android.content.Context;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.NavBarSection;
import com.owen.adapter.CommonRecyclerViewAdapter;
import com.owen.adapter.CommonRecyclerViewHolder;

import java.util.List;

public class NavBarAdapter extends CommonRecyclerViewAdapter<NavBarSection> {
    private static final String TAG = NavBarAdapter.class.getSimpleName();
    public NavBarAdapter(Context context, List<NavBarSection> dataList) {
        super(context);
        // The list goes straight to the base adapter through setDatas.
        setDatas(dataList);
    }

    @Override
    public void onBindItemHolder(CommonRecyclerViewHolder helper, NavBarSection item, int position) {
        // The normal icon and dim color are set on every bind before position 0 overrides them, so
        // a recycled row never keeps the highlighted state.
        helper.getHolder().setImageResource(R.id.iv_nav_bar, item.getIconNormal());
        // getTitle() is a string resource id that is resolved here.
        helper.getHolder().setText(R.id.tv_nav_bar, mContext.getResources().getString(item.getTitle()));
        helper.getHolder().setTextColor(R.id.tv_nav_bar, mContext.getResources().getColor(R.color.white_30));

        if (position == 0) {
            helper.getHolder().setTextColor(R.id.tv_nav_bar, mContext.getResources().getColor(R.color.white_90));
            helper.getHolder().setImageResource(R.id.iv_nav_bar, item.getIconSelected());
        }
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.layout_item_nav_bar;
    }


}
