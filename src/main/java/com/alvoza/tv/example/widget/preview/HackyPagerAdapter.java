/*
 * Pager adapter that shows each OSFile in the list as a full-size ImageView. Glide loads each
 * image from the URL that the file's download method builds from the user info. Pages are created
 * in instantiateItem and removed in destroyItem. The returned ImageView itself is the page key
 * that isViewFromObject compares. Each time the pager sets its primary page, the optional listener
 * receives the current position.
 */
package com.alvoza.tv.example.widget.preview;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.BaseActivity;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.List;

public class HackyPagerAdapter extends PagerAdapter {

    private BaseActivity context;
    /**
     * The list is kept by reference and getCount reads its size live, so changes to it must be
     * followed by notifyDataSetChanged.
     */
    private List<OSFile> mList;
    private OnItemChangedListener listener;
    private UserInfo userInfo;

    public HackyPagerAdapter(BaseActivity context, List<OSFile> list, UserInfo userInfo) {
        this.context = context;
        this.mList = list;
        this.userInfo = userInfo;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        RelativeLayout layout = new RelativeLayout(container.getContext());
        ImageView photoView = new ImageView(layout.getContext());
        // The position indexes the list directly, so it must be below getCount.
        String url = mList.get(position).download(userInfo);

        Glide.with(context)
                .load(url)
                .apply(new RequestOptions().centerInside())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(photoView);

        // The view fills the container in both directions and is also returned as the page key,
        // which isViewFromObject matches by identity.
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    private void progress(final ProgressWheel progressWheel, final int progress) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                if (progress >= 100) {
                    progressWheel.setVisibility(View.INVISIBLE);
                } else {
                    progressWheel.setInstantProgress(progress / 100f);
                    progressWheel.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager can call setPrimaryItem repeatedly for the same position during layout and
        // scrolling, so the listener may receive the same position more than once.
        if (listener != null) {
            listener.onItemChanged(position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because instantiateItem always returns a View.
        container.removeView((View) object);
    }

    public interface OnItemChangedListener {
        void onItemChanged(int currentPosition);
    }

    /**
     * Passing null stops page-change callbacks, since setPrimaryItem checks for null.
     */
    public void setOnItemChangedListener(OnItemChangedListener listener) {
        this.listener = listener;
    }
}
