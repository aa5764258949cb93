/*
 * Playlist popup: the constructor inflates its own content into a focusable PopupWindow half the
 * screen tall, not into this FrameLayout, with a ListView whose adapter reads the shared title
 * list. initPlayer fills the titles, the header and the playing index, and should run before
 * showPopupBottom, which opens the popup and puts the list's focus and selection on the playing
 * row. Picking a row closes the popup and reports the row index to the listener.
 */
package com.alvoza.tv.example.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.model.music.MusicInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放页底部弹出的播放列表：显示当前播放模式和歌曲，正在播放的一首高亮，选中后回调 play(position)。
 */
public class MusicPopupView extends FrameLayout {

    private PopupWindow mPopupWindow;
    private final TextView mHeadTv;
    private final ListView mListView;
    private final List<String> mTitles = new ArrayList<>();
    private final ArrayAdapter<String> mAdapter;
    private OnPopupViewClickListener mListener;
    /**
     * Row index that is coloured and selected; it is an index into the list given to initPlayer.
     */
    private int mPlayPosition;

    public MusicPopupView(Context context) {
        this(context, null);
    }

    public MusicPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Null root: the view is never added to this FrameLayout and lives only in the popup
        // window.
        View content = LayoutInflater.from(context).inflate(R.layout.widget_music_popup, null);
        mHeadTv = content.findViewById(R.id.widget_music_head);
        mListView = content.findViewById(R.id.widget_music_list);
        // The adapter wraps mTitles itself, so initPlayer's clear and add followed by
        // notifyDataSetChanged refresh the rows.
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mTitles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView tv = (TextView) super.getView(position, convertView, parent);
                // Both colours are set every time, since a recycled row may still carry the other
                // one.
                tv.setTextColor(position == mPlayPosition ? Color.parseColor("#FF31C27C") : Color.WHITE);
                return tv;
            }
        };
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The popup is closed before the callback runs.
            mPopupWindow.dismiss();
            if (mListener != null) {
                mListener.play(position);
            }
        });
        // For example, a display 1080 px tall gives a popup 540 px tall.
        int height = context.getResources().getDisplayMetrics().heightPixels / 2;
        // focusable = true lets the list receive D-pad keys while the popup is shown.
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, height, true);
        // 有背景时返回键和点击外部才能关闭弹窗
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * This overloads rather than overrides View.setOnClickListener, since it takes the playlist
     * listener type.
     */
    public void setOnClickListener(OnPopupViewClickListener listener) {
        mListener = listener;
    }

    /** playMode：0 列表循环，1 单曲循环，其它随机播放（同 sp_play_mode）。 */
    public void initPlayer(List<MusicInfo> list, int playMode, int position) {
        mPlayPosition = position;
        mTitles.clear();
        for (MusicInfo info : list) {
            mTitles.add(info.getTitle());
        }
        // 0 gives cycle, 1 gives single, and any other value, say 2, gives random.
        int mode = playMode == 0 ? R.string.widget_music_mode_cycle
                : playMode == 1 ? R.string.widget_music_mode_single : R.string.widget_music_mode_random;
        // The header string gets the mode name and the song count, e.g. 12 for a list of 12 songs.
        mHeadTv.setText(getContext().getString(R.string.widget_music_list_head, getContext().getString(mode), mTitles.size()));
        mAdapter.notifyDataSetChanged();
    }

    /** 在 parent 所在窗口的底部弹出，焦点落在正在播放的歌曲上。 */
    public void showPopupBottom(View parent) {
        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Checking marks the row, and setSelection scrolls it into view and selects it before the
        // list takes focus.
        mListView.setItemChecked(mPlayPosition, true);
        mListView.setSelection(mPlayPosition);
        mListView.requestFocus();
    }

    public interface OnPopupViewClickListener {
        void play(int position);
    }
}
