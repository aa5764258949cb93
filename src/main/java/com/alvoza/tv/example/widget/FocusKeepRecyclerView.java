/*
 * RecyclerView for D-pad use that records the adapter position of whichever child last took focus
 * and hands focus back to that child when focus comes into the list again. addFocusables and
 * onRequestFocusInDescendants both read that position through lastFocusView. When a key search
 * would leave the list at its edge, the per-axis flags decide whether focus goes out or stays on
 * the current item.
 */
package com.alvoza.tv.example.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * 遥控器用列表：焦点重新进入时回到上次获得焦点的条目；在边缘处按方向键时，
 * 是否允许焦点离开列表由 setCanFocusOutHorizontal / setCanFocusOutVertical 决定。
 */
public class FocusKeepRecyclerView extends RecyclerView {

    private boolean mCanFocusOutHorizontal = true;
    private boolean mCanFocusOutVertical = true;
    /**
     * An adapter position, not a view, so it still names the right item after views are recycled;
     * NO_POSITION until a child has been focused.
     */
    private int mLastFocusPosition = NO_POSITION;

    public FocusKeepRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public FocusKeepRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The list takes focus itself only when no child takes it, so a focus request lands on an
        // item.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    public void setCanFocusOutHorizontal(boolean canFocusOut) {
        mCanFocusOutHorizontal = canFocusOut;
    }

    public void setCanFocusOutVertical(boolean canFocusOut) {
        mCanFocusOutVertical = canFocusOut;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Updated on every focus move inside the list; a child being removed gives NO_POSITION,
        // which turns the restore off.
        mLastFocusPosition = getChildAdapterPosition(child);
    }

    private View lastFocusView() {
        if (mLastFocusPosition == NO_POSITION || getLayoutManager() == null) {
            return null;
        }
        // Null when that position is not laid out, e.g. scrolled away, so the callers fall back to
        // the default behaviour.
        return getLayoutManager().findViewByPosition(mLastFocusPosition);
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        View last = lastFocusView();
        // 焦点从外面进入时只提供上次的条目
        if (!hasFocus() && last != null && last.isFocusable()) {
            views.add(last);
            return;
        }
        // While the list already has focus, every focusable child is offered, so moves inside the
        // list work as usual.
        super.addFocusables(views, direction, focusableMode);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        View last = lastFocusView();
        // requestFocus returns false when the item cannot take focus; the default search then
        // picks a child.
        if (last != null && last.requestFocus()) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        // Moves that stay inside the list are never blocked.
        if (next != null && isDescendant(next)) {
            return next;
        }
        // FOCUS_FORWARD and FOCUS_BACKWARD are neither horizontal nor vertical, so they may always
        // leave the list.
        boolean horizontal = direction == FOCUS_LEFT || direction == FOCUS_RIGHT;
        boolean vertical = direction == FOCUS_UP || direction == FOCUS_DOWN;
        // 到达边缘且不允许离开：焦点留在当前条目
        if ((horizontal && !mCanFocusOutHorizontal) || (vertical && !mCanFocusOutVertical)) {
            return focused;
        }
        return next;
    }

    private boolean isDescendant(View view) {
        // Walks up the parents until the chain leaves the view tree, where the parent is no longer
        // a View.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == this) return true;
        }
        return false;
    }
}
