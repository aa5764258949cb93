/*
 * ViewPager that turns an IllegalArgumentException from its touch handling into a false return, so
 * the bad event is dropped rather than thrown out of the touch dispatch.
 */
package com.alvoza.tv.example.widget.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 图片缩放（PhotoView 多点触控）时 ViewPager 可能抛 IllegalArgumentException（pointerIndex out of range），
 * 这里吞掉该异常，避免翻页时崩溃。
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // false: the pager does not take over the gesture, and its children keep receiving it.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // false: the event is reported as not consumed.
            return false;
        }
    }
}
