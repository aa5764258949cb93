// Stand-in for the owen TvRecyclerView's SimpleOnItemListener (not served by any registry):
// item callbacks of a TvRecyclerView that do nothing unless overridden.
package com.owen.tvrecyclerview.widget;

import android.view.View;

public class SimpleOnItemListener {

    /** The item at position is losing focus. */
    public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
    }

    /** The item at position has gained focus. */
    public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
    }

    /** The item at position was clicked or got D-pad centre / Enter. */
    public void onItemClick(TvRecyclerView parent, View itemView, int position) {
    }
}
