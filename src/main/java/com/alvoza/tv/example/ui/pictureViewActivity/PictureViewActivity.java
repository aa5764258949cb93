/*
 * Shows a full-screen pager of pictures that a TV remote pages through, with an option to fetch a
 * picture's full-size original. The picture list and start index come from a sticky EventBus
 * message delivered once the activity registers. The inner adapter builds one PhotoView per page:
 * it loads the thumbnail from the network and the full image only from Glide's cache. Whenever the
 * shown page changes, it records the current page and PhotoView and decides whether the download
 * button shows. Pressing the D-pad centre downloads the original into that view, and progress
 * reports hide the button and are recorded so it stays hidden.
 */
package com.alvoza.tv.example.ui.pictureViewActivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.model.eventbus.EventFileMsg;
import com.alvoza.tv.example.model.glide.CircleProgressView;
import com.alvoza.tv.example.model.glide.EliCacheGlideUrl;
import com.alvoza.tv.example.model.glide.ProgressInterceptor;
import com.alvoza.tv.example.model.glide.ProgressListener;
import com.alvoza.tv.example.ui.BaseActivity;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.FileUtils;
import com.alvoza.tv.example.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

public class PictureViewActivity extends BaseActivity {

    private static final String TAG = PictureViewActivity.class.getSimpleName();

    /**
     * Replaced wholesale by the list in the sticky event; the adapter, the key handlers and
     * onDestroy all read it.
     */
    private ArrayList<OSFile> mPicList = new ArrayList<>();

    private HackyPagerAdapter pagerAdapter;

    private int startIndex = 0;

    private ViewPager mViewPager;

    /**
     * Size of the list, cached when the event arrives and used only for the arrow visibility.
     */
    private int total;

    private ImageView mLeftArrowIV;
    private ImageView mRightArrowIV;

    private CircleProgressView progressView1;

    private TextView mOriginalImageBtn;

    /**
     * position is set by the page-change callback and bounds the D-pad moves; curPosition is set
     * in setPrimaryItem and picks the file for the download and the progress checks. Both are set
     * in the same call.
     */
    private int position, curPosition;

    /**
     * The view of the page on screen, found by its tag in setPrimaryItem; the original is loaded
     * into it.
     */
    private PhotoView curPhotoView;

    /**
     * Raw list of Integer page indexes whose full image is already in cache or has reached 99%
     * progress. contains() works because int arguments box to Integer, and duplicates do no harm.
     */
    private ArrayList downloadOverList = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_viewer_picture);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            startIndex = bundle.getInt("StartIndex", 0);
            // A negative index falls back to the first page; e.g. -2 becomes 0.
            startIndex = startIndex >= 0 ? startIndex : 0;
            mPicList = (ArrayList<OSFile>) intent.getSerializableExtra("PictureList");
        }

        Log.d(TAG, "---Start Index: " + startIndex);
        // Nothing is registered yet, so this only starts the list empty for this activity.
        downloadOverList.clear();
        initView();
        // Registration must come after initView: a sticky event posted earlier is delivered during
        // register(), and its handler and the adapter touch the arrow views and the button.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs on the main thread and overrides any start index or list read from the intent extras.
     * An empty list shows an error toast and closes the screen.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void Event(EventFileMsg eventMsg) {
        startIndex = eventMsg.getStartIndex();
        mPicList = eventMsg.getOSFileList();
        total = mPicList.size();
        if (mPicList.size() > 0) {
            pagerAdapter = new HackyPagerAdapter(this, mPicList, userInfo);
            pagerAdapter.setOnItemChangedListener(new PictureViewActivity.OnItemChangedListener() {
                @Override
                public void onItemChanged(int currentposition) {
                    // Arrows mark which way more pictures exist. For example, with total 3 at
                    // position 2 the left arrow shows and the right one hides; at position 0 it is
                    // the other way round.
                    position = currentposition;
                    if (total <= 0) {
                        mLeftArrowIV.setVisibility(View.GONE);
                        mRightArrowIV.setVisibility(View.GONE);
                    } else {
                        if (position <= 0) {
                            mLeftArrowIV.setVisibility(View.GONE);
                        } else {
                            mLeftArrowIV.setVisibility(View.VISIBLE);
                        }
                        if (position >= total - 1) {
                            mRightArrowIV.setVisibility(View.GONE);
                        } else {
                            mRightArrowIV.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            mViewPager = findViewById(R.id.switch_viewer);
            // Keeps one page on each side alive, so the container holds at most three PhotoViews
            // for setPrimaryItem to search.
            mViewPager.setOffscreenPageLimit(1);
            mViewPager.setAdapter(pagerAdapter);
            mViewPager.setPageMargin(100);
            // ViewPager clamps an index past the end to the last page.
            mViewPager.setCurrentItem(startIndex);
        } else {
            ToastHelper.showToast(R.string.app_exception);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a download still under way reports to this screen no more
        for (OSFile file : mPicList) {
            // The listener key is the text after the first "path=" in the download URL, the same
            // key downloadOriginal registers under.
            ProgressInterceptor.removeListener(file.download(userInfo).split("path=")[1]);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            // Clears every sticky event, not just this screen's message, so a later instance does
            // not replay this list.
            EventBus.getDefault().removeAllStickyEvents();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // After finishing with the slide-out animation, the break lets the key fall through to
            // super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
                break;
            // Consumed so the centre key does nothing beyond starting the original download.
            case KeyEvent.KEYCODE_DPAD_CENTER:
                downloadOriginal();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // arrowScroll moves one page; the pressed-arrow icon shown here is reset in
                // onKeyUp. At the first page only a toast appears.
                if (position - 1 >= 0) {
                    mViewPager.arrowScroll(View.FOCUS_LEFT);
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left_p);
                    mRightArrowIV.setImageResource(R.mipmap.icon_right);
                } else {
                    ToastHelper.showToast(R.string.no_more_image_before);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // The end is checked against the list size, not total; e.g. with 5 pictures at
                // position 4 the press only shows a toast.
                if (position + 1 < mPicList.size()) {
                    mRightArrowIV.setImageResource(R.mipmap.icon_right_p);
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left);
                    mViewPager.arrowScroll(View.FOCUS_RIGHT);
                } else {
                    ToastHelper.showToast(R.string.no_more_image_after);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Restores the normal arrow icon after the press highlight. The move limits are the same
        // as in onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (position - 1 >= 0) {
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (position + 1 < mPicList.size()) {
                    mRightArrowIV.setImageResource(R.mipmap.icon_right);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initView() {
        mLeftArrowIV = $(R.id.iv_arrow_left);
        mRightArrowIV = $(R.id.iv_arrow_right);
        progressView1 = findViewById(R.id.progressView1);
        mOriginalImageBtn = findViewById(R.id.download_original_image);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
        super.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e(TAG, "----On Low Memory---");
        // Frees the decoded bitmaps Glide keeps in memory; pictures are loaded again from the disk
        // cache or the network.
        Glide.get(this).clearMemory();
    }

    /**
     * Inner class, so it reads and writes the activity's button, current page fields and
     * downloadOverList directly.
     */
    public class HackyPagerAdapter extends PagerAdapter {
        private Context context;
        private List<OSFile> mList;
        private UserInfo userInfo;
        private OnItemChangedListener listener;

        public HackyPagerAdapter(BaseActivity context, List<OSFile> result, UserInfo userInfo) {
            this.context = context;
            this.mList = result;
            this.userInfo = userInfo;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            RelativeLayout rl = new RelativeLayout(container.getContext());

            final PhotoView photoview = new PhotoView(rl.getContext());
            photoview.setScaleType(ImageView.ScaleType.CENTER);
            photoview.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                }
            });
            // Inside this method, position is the page parameter, which hides the activity field
            // of the same name; the listener below records this parameter.
            OSFile file = mList.get(position);
            String url = file.download(userInfo);
            String thumbnail = file.thumbnail(userInfo);
            // A GIF is loaded as an animated GIF straight from its full URL, with no thumbnail
            // stage, and never offers an original download.
            if (file.isGif()) {
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .fitCenter()
                        .error(R.drawable.pic_placeholder_grid_item);
                Glide.with(context).asGif()
                        .load(url)
                        .apply(requestOptions)
                        .thumbnail(1.0f)
                        .into(photoview);
            } else {
                // Written for each page built, including off-screen ones; setPrimaryItem writes it
                // again for the page actually shown.
                mOriginalImageBtn.setText(String.format(context.getResources().getString(R.string.fmt_download_original_image), FileUtils.fmtFileSize(file.getSize())));
                RequestOptions previewRequestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .error(R.drawable.pic_placeholder_grid_item);
                // onlyRetrieveFromCache makes the full image show only if it was cached before,
                // for example by downloadOriginal. The network thumbnail request below fills the
                // view in the meantime.
                RequestOptions transfUrlRequestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .onlyRetrieveFromCache(true)
                        .fitCenter();
                Glide.with(PictureViewActivity.this)
                        .load(new EliCacheGlideUrl(url))
                        .thumbnail(Glide.with(PictureViewActivity.this)
                                .load(new EliCacheGlideUrl(thumbnail))
                                .apply(previewRequestOptions)
                                .transition(DrawableTransitionOptions.withCrossFade()))
                        .apply(transfUrlRequestOptions)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Reached only when the full image came from cache, so this page
                                // never offers the download button.
                                downloadOverList.add(position);
                                return false;
                            }
                        })
                        .into(photoview);
            }
            // The tag is how setPrimaryItem matches a child view to a page index.
            photoview.setTag(position);
            container.addView(photoview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoview;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            if (listener != null) {
                listener.onItemChanged(position);
                curPosition = position;
                // Hidden first; it stays hidden if no child carries the current index as its tag.
                mOriginalImageBtn.setVisibility(View.GONE);
                for (int i = 0; i < container.getChildCount(); i++) {
                    // Every child is a PhotoView, because instantiateItem adds only PhotoViews to
                    // the container.
                    PhotoView view = (PhotoView) container.getChildAt(i);
                    if (String.valueOf(curPosition).equalsIgnoreCase(view.getTag().toString())) {
                        curPhotoView = view;
                        OSFile file = mList.get(curPosition);
                        mOriginalImageBtn.setText(String.format(context.getResources().getString(R.string.fmt_download_original_image), FileUtils.fmtFileSize(file.getSize())));
                        // The button shows unless this page is recorded as loaded; an empty record
                        // means every page offers it.
                        if (!EmptyUtils.isEmpty(downloadOverList)) {
                            if (downloadOverList.contains(curPosition)) {
                                mOriginalImageBtn.setVisibility(View.GONE);
                            } else {
                                mOriginalImageBtn.setVisibility(View.VISIBLE);
                            }
                        } else mOriginalImageBtn.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Each page object is its own PhotoView, as isViewFromObject relies on.
            container.removeView((View) object);
        }

        public void setOnItemChangedListener(OnItemChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Treats every page as changed, so notifyDataSetChanged rebuilds all pages rather than
            // keeping stale views.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Called with the index of the page on screen each time setPrimaryItem runs.
     */
    public interface OnItemChangedListener {
        void onItemChanged(int currentPosition);
    }

    /**
     * Downloads the full image of the page on screen into curPhotoView and reports progress
     * through ProgressInterceptor. It needs setPrimaryItem to have set curPosition and
     * curPhotoView already.
     */
    private void downloadOriginal() {
        OSFile file = mPicList.get(curPosition);
        String url = file.download(userInfo);
        String thumbnail = file.thumbnail(userInfo);
        String path = url.split("path=")[1];
        // Progress is keyed by path; the callback compares the path of the page now on screen with
        // the reported one. If the user has paged away, the old download keeps running but draws
        // no progress.
        ProgressInterceptor.addListener(path, new ProgressListener() {
            @Override
            public void onProgress(String currentUrl, int progress) {
                String current = mPicList.get(curPosition).download(userInfo);
                String currentPath = current.split("path=")[1];
                if (currentPath.equals(currentUrl.split("path=")[1])) {
                    updateUI(progress);
                }
            }
        });
        // init listener finish
        RequestOptions transfUrlRequestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().error(R.drawable.pic_placeholder_grid_item);
        RequestOptions thumbRequestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter().error(R.drawable.pic_placeholder_grid_item);

        // Unlike the pager's request, this one may go to the network. DiskCacheStrategy.ALL keeps
        // the result, so the pager's cache-only load finds it later.
        Glide.with(PictureViewActivity.this)
                .load(new EliCacheGlideUrl(url))
                .thumbnail(Glide.with(PictureViewActivity.this).load(new EliCacheGlideUrl(thumbnail)).apply(thumbRequestOptions).transition(DrawableTransitionOptions.withCrossFade()))
                .apply(transfUrlRequestOptions).transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // The progress listener is dropped whether the load fails or succeeds;
                        // returning false leaves Glide's normal handling in place.
                        ProgressInterceptor.removeListener(path);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ProgressInterceptor.removeListener(path);
                        return false;
                    }
                })
                .into(curPhotoView);
    }

    private void updateUI(final int progress) {
        // Progress may be reported off the main thread, so the views are updated on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView1.setVisibility(View.VISIBLE);
                mOriginalImageBtn.setVisibility(View.GONE);
                progressView1.setProgress(progress);
                // 99 counts as done: the progress ring hides and the page is recorded, so
                // setPrimaryItem keeps its button hidden on later visits.
                if (progress >= 99) {
                    progressView1.setVisibility(View.GONE);
                    downloadOverList.add(curPosition);
                }
            }
        });
    }
}
