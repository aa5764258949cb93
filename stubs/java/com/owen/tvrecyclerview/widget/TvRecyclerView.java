// Stand-in for the owen TvRecyclerView (not served by any registry): a vertical RecyclerView for
// D-pad use that reports item focus loss / gain and clicks, gives focus back to the selected item,
// reports D-pad keys at an edge where focus can't move on, and spaces its items.
package com.owen.tvrecyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TvRecyclerView extends RecyclerView {
    private SimpleOnItemListener mOnItemListener;
    private OnInBorderKeyEventListener mOnInBorderKeyEventListener;
    private int mSelectedPosition = 0;

    private final ViewTreeObserver.OnGlobalFocusChangeListener mFocusChangeListener = (oldFocus, newFocus) -> {
        View oldItem = oldFocus == null ? null : findContainingItemView(oldFocus);
        View newItem = newFocus == null ? null : findContainingItemView(newFocus);
        if (newItem != null) {
            mSelectedPosition = getChildAdapterPosition(newItem);
        }
        if (mOnItemListener == null || oldItem == newItem) {
            return;
        }
        if (oldItem != null) {
            mOnItemListener.onItemPreSelected(this, oldItem, getChildAdapterPosition(oldItem));
        }
        if (newItem != null) {
            mOnItemListener.onItemSelected(this, newItem, getChildAdapterPosition(newItem));
        }
    };

    public TvRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout manager is always a vertical LinearLayoutManager, and attrs reaches only
        // RecyclerView; the library picks its layout manager and options from its own tv_ layout
        // attributes.
        setLayoutManager(new LinearLayoutManager(context));
    }

    public void setOnItemListener(SimpleOnItemListener listener) {
        mOnItemListener = listener;
    }

    public void setOnInBorderKeyEventListener(OnInBorderKeyEventListener listener) {
        mOnInBorderKeyEventListener = listener;
    }

    /** Puts verticalSpacing between items of a vertical list, horizontalSpacing between those of a horizontal one. */
    public void setSpacingWithMargins(int verticalSpacing, int horizontalSpacing) {
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                if (parent.getChildAdapterPosition(view) > 0) {
                    if (parent.getLayoutManager().canScrollVertically()) {
                        outRect.top = verticalSpacing;
                    } else {
                        outRect.left = horizontalSpacing;
                    }
                }
            }
        });
    }

    public int getFirstVisiblePosition() {
        LayoutManager lm = getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) lm).findFirstVisibleItemPosition();
        }
        return getChildCount() > 0 ? getChildAdapterPosition(getChildAt(0)) : NO_POSITION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalFocusChangeListener(mFocusChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalFocusChangeListener(mFocusChangeListener);
        super.onDetachedFromWindow();
    }

    /** Focus coming into the list (by request or by a D-pad key) goes back to the item selected last. */
    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        ViewHolder selected = findViewHolderForAdapterPosition(mSelectedPosition);
        return selected != null && selected.itemView.requestFocus(direction, previouslyFocusedRect)
                || super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        ViewHolder selected = hasFocus() ? null : findViewHolderForAdapterPosition(mSelectedPosition);
        if (selected != null) {
            views.add(selected.itemView);
        } else {
            super.addFocusables(views, direction, focusableMode);
        }
    }

    @Override
    public void onChildAttachedToWindow(@NonNull View child) {
        child.setFocusable(true);
        child.setOnClickListener(v -> {
            if (mOnItemListener != null) {
                mOnItemListener.onItemClick(this, v, getChildAdapterPosition(v));
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int direction = event.getAction() == KeyEvent.ACTION_DOWN ? toDirection(event.getKeyCode()) : 0;
        View item = getFocusedChild();
        if (direction != 0 && item != null && mOnInBorderKeyEventListener != null && isInBorder(direction)
                && mOnInBorderKeyEventListener.onInBorderKeyEvent(direction, item)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static int toDirection(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return FOCUS_RIGHT;
            default:
                return 0;
        }
    }

    /** No item to move to that way and nothing more to scroll into view. */
    private boolean isInBorder(int direction) {
        if (FocusFinder.getInstance().findNextFocus(this, findFocus(), direction) != null) {
            return false;
        }
        switch (direction) {
            case FOCUS_UP:
                return !canScrollVertically(-1);
            case FOCUS_DOWN:
                return !canScrollVertically(1);
            case FOCUS_LEFT:
                return !canScrollHorizontally(-1);
            default:
                return !canScrollHorizontally(1);
        }
    }

    public interface OnInBorderKeyEventListener {
        /** direction is View.FOCUS_UP / DOWN / LEFT / RIGHT; return true to consume the key. */
        boolean onInBorderKeyEvent(int direction, View focused);
    }
}
