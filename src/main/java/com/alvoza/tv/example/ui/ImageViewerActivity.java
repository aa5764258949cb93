/*
 * Full-screen pager for images whose list and start index come from fields on AppApplication
 * rather than from the intent. initImageList picks the list and clamps the index, or shows a toast
 * and finishes when there is nothing to show. initView then builds a HackyPagerAdapter whose
 * item-change callback updates position, the "n / total" label and arrow visibility. D-pad left
 * and right move the pager one page, switching an arrow to its pressed icon on key down and back
 * on key up. At either end they show a toast instead.
 */
package com.alvoza.tv.example.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.widget.preview.HackyPagerAdapter;

import java.util.ArrayList;

public class ImageViewerActivity extends BaseActivity {

    private static final String TAG = ImageViewerActivity.class.getSimpleName();

    private ViewPager mViewPager;
    private ImageView mLeftArrowIV;
    private ImageView mRightArrowIV;
    private TextView mPositionTxt;

    private ArrayList<OSFile> mImageList;
    /**
     * After start-up, this changes only in the adapter's item-change callback, which the key
     * handlers read for their bounds checks.
     */
    private int position;
    /**
     * Assigned only when the list is non-empty and stays 0 otherwise.
     */
    private int total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        initImageList();
        initView();
    }

    public void initImageList() {
        ArrayList<OSFile> list = AppApplication.getInstance().getImageList();
        if (list != null) {
            mImageList = list;
            position = AppApplication.getInstance().getPosition();
        } else {
            mImageList = new ArrayList<>();
            position = 0;
        }
        // finish() only schedules closing, so onCreate still goes on into initView with the empty
        // list.
        if(EmptyUtils.isEmpty(mImageList)) {
            showErrorToast(R.string.exception_preview_image);
            finish();
        } else {
            total = mImageList.size();
            // Clamps an out-of-range start index, e.g. total 5, position 7 or 5 gives 4.
            if(position >= total) {
                position = total - 1;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Exit animation slides the screen down, with no enter animation for the screen beneath.
        finish();
        overridePendingTransition(0, R.anim.slide_out_to_bottom);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // At the first image (position 0), left shows a toast instead of scrolling.
                if (position - 1 >= 0) {
                    mViewPager.arrowScroll(View.FOCUS_LEFT);
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left_p);
                    mRightArrowIV.setImageResource(R.mipmap.icon_right);
                } else {
                    ToastHelper.showToast(R.string.no_more_image_before);
                }
                // Returning true consumes the key, so the D-pad does not also move focus out of
                // the pager.
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // For example, with total 3 and position 2, right shows the "no more" toast.
                if (position + 1 < mImageList.size()) {
                    mRightArrowIV.setImageResource(R.mipmap.icon_right_p);
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left);
                    mViewPager.arrowScroll(View.FOCUS_RIGHT);
                } else {
                    ToastHelper.showToast(R.string.no_more_image_after);
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(0, R.anim.slide_out_to_bottom);
                // Breaks rather than returns, so BACK also reaches super.onKeyDown after the
                // slide-out is set.
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (position - 1 >= 0) {
                    // Restores the unpressed left icon set during onKeyDown.
                    mLeftArrowIV.setImageResource(R.mipmap.icon_left);
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (position + 1 < mImageList.size()) {
                    mRightArrowIV.setImageResource(R.mipmap.icon_right);
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initView() {
        mLeftArrowIV = $(R.id.iv_arrow_left);
        mRightArrowIV = $(R.id.iv_arrow_right);
        mPositionTxt = $(R.id.tv_position);

        HackyPagerAdapter pagerAdapter = new HackyPagerAdapter(this, mImageList, userInfo);
        pagerAdapter.setOnItemChangedListener(new HackyPagerAdapter.OnItemChangedListener() {
            @Override
            public void onItemChanged(int pos) {
                position = pos;
                // Converts the zero-based index for display; for example, pos 0 with total 5 shows
                // "1 / 5".
                String info = String.format("%d / %d", (position + 1), total);
                mPositionTxt.setText(info);

                if (total <= 0) {
                    mLeftArrowIV.setVisibility(View.GONE);
                    mRightArrowIV.setVisibility(View.GONE);
                } else {
                    // With total 5: pos 0 hides the left arrow, pos 4 hides the right arrow, and
                    // pos 2 shows both.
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
        // Keeps one page on each side of the current one built.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setAdapter(pagerAdapter);
        // Adds a 100-pixel gap between adjacent pages.
        mViewPager.setPageMargin(100);
        // Opens at the start index clamped by initImageList.
        mViewPager.setCurrentItem(position);
    }

}
