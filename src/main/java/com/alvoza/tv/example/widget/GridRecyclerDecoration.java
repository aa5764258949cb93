/*
 * Insets every child by the same pixel amount on all four sides, whatever its position or span, so
 * the layout manager shrinks each grid cell by that amount.
 */
package com.alvoza.tv.example.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格条目四周各留 space，相邻条目之间是 2 * space 的缝。
 */
public class GridRecyclerDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public GridRecyclerDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
