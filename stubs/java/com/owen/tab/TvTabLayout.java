// Stand-in for the owen TvTabLayout (not served by any registry): a focusable row of text tabs;
// D-pad left / right (or a click) selects the neighbouring tab and tells the listeners.
package com.owen.tab;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TvTabLayout extends LinearLayout {
    private final List<Tab> mTabs = new ArrayList<>();
    private final List<OnTabSelectedListener> mListeners = new ArrayList<>();
    private Tab mSelectedTab;

    public TvTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setFocusable(true);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        mListeners.add(listener);
    }

    public Tab newTab() {
        return new Tab();
    }

    public void addTab(Tab tab) {
        mTabs.add(tab);
        addView(tab.mView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // The first tab is selected once the layout is shown, after the host has finished setting up.
        if (mTabs.size() == 1) {
            // Here the first tab is selected later, from the view's message queue; in the library,
            // addTab selects the first tab at once, before it returns.
            post(() -> {
                if (mSelectedTab == null) {
                    tab.select();
                }
            });
        }
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    private void selectTab(Tab tab) {
        Tab old = mSelectedTab;
        if (old == tab) {
            for (OnTabSelectedListener l : mListeners) l.onTabReselected(tab);
            return;
        }
        mSelectedTab = tab;
        if (old != null) {
            old.setSelectedLook(false);
            for (OnTabSelectedListener l : mListeners) l.onTabUnselected(old);
        }
        tab.setSelectedLook(true);
        for (OnTabSelectedListener l : mListeners) l.onTabSelected(tab);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int next = mTabs.indexOf(mSelectedTab);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            next--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            next++;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        // At either end the key is left to focus search (e.g. nextFocusLeftId).
        if (next < 0 || next >= mTabs.size()) {
            return super.onKeyDown(keyCode, event);
        }
        mTabs.get(next).select();
        return true;
    }

    public final class Tab {
        final TextView mView = new TextView(getContext());

        Tab() {
            mView.setGravity(Gravity.CENTER);
            mView.setPadding(30, 0, 30, 0);
            mView.setTextColor(Color.WHITE);
            mView.setOnClickListener(v -> select());
            // The row takes focus, not each tab.
            mView.setFocusable(false);
            setSelectedLook(false);
        }

        public Tab setText(CharSequence text) {
            mView.setText(text);
            return this;
        }

        public int getPosition() {
            return mTabs.indexOf(this);
        }

        public void select() {
            selectTab(this);
        }

        void setSelectedLook(boolean selected) {
            mView.setSelected(selected);
            mView.setAlpha(selected ? 1f : 0.5f);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }
}
