/*
 * Shows the user's audio files as a paged vertical list, with a side panel that describes one
 * file. Pages come from ListDBAPI in name order. Each reply stores the page the server reports in
 * curPage, resets or grows mFileList, and refreshes the adapter, which reads that same list
 * object. Focus changes fill the side panel through initCurFileInfo, and a click passes the
 * position and every loaded file to the music opener. Load-more asks for the page after the last
 * one the server reported.
 */
package com.alvoza.tv.example.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.adapter.AudiosAdapter;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.ListDBAPI;
import com.alvoza.tv.example.constant.ServerAPIs;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.FileUtils;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.utils.Utils;
import com.alvoza.tv.example.widget.FocusKeepRecyclerView;
import com.alvoza.tv.example.widget.SpacesItemDecoration;

import java.util.ArrayList;

public class PrivateAudiosFragment extends Fragment {

    private static final String TAG = "PrivateAudiosFragment";

    protected UserInfo userInfo;
    private AudiosAdapter mAdapter;
    private FocusKeepRecyclerView focusKeepRecyclerView;
    private ImageView mCurFileIcon, mEmptyViewIv;
    private TextView mCurFileName, mCurFileSpace, mCurFileTime, mCurFilePlace, mCurFilePlaceTop, mEmptyViewTv;

    private LinearLayout mCurFileSpaceLayout;
    /**
     * The adapter holds this same object, so the list is only cleared and appended, never
     * replaced; a new list would leave the adapter showing the old one.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();

    private MainActivity mCurActivity;
    /**
     * Holds the page index the server last reported, not the last one requested; load-more builds
     * on it.
     */
    private int curPage = 0;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audios, container, false);
        userInfo = SessionManager.getUserInfo();
        initViews(view);
        // A new view starts from the first page, which replaces what an earlier view held.
        getFileList(0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onChangeFocus() {
        focusKeepRecyclerView.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        // The cast ties this fragment to MainActivity, and any other host makes it throw
        // ClassCastException. With no activity attached, no view is set up.
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) return;
        focusKeepRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        //顶部view
        mCurFilePlaceTop = mCurActivity.$(view, R.id.text_left_place);
        //右侧view
        LinearLayout curFileInfoLayout = mCurActivity.$(view, R.id.nav_right_content);
        curFileInfoLayout.setVisibility(View.VISIBLE);
        mCurFileSpaceLayout = mCurActivity.$(view, R.id.nav_right_space);
        mCurFileIcon = mCurActivity.$(view, R.id.iv_right_image);
        mCurFileName = mCurActivity.$(view, R.id.text_right_name);
        mCurFileTime = mCurActivity.$(view, R.id.text_right_time);
        mCurFileSpace = mCurActivity.$(view, R.id.text_right_space);
        mCurFilePlace = mCurActivity.$(view, R.id.text_right_place);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCurActivity);
        focusKeepRecyclerView.setLayoutManager(layoutManager);
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(true);
        focusKeepRecyclerView.addItemDecoration(new DividerItemDecoration(mCurActivity, DividerItemDecoration.VERTICAL));
        focusKeepRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dip2Px(5)));
        mAdapter = new AudiosAdapter(userInfo, mFileList);
        // The opener gets the clicked position together with every file loaded so far, not only
        // the current page.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            Log.d(TAG, "initViews: mFileList:  "+mFileList);
            FileUtils.openOneOSMusic(mCurActivity, position, mFileList);
        });
        mAdapter.setOnFocusListener(pos -> initCurFileInfo(mFileList.get(pos + 1)));
        // Asks for the page after curPage; the reply decides whether loading more stays open.
        mAdapter.setOnLoadMoreListener(() -> getFileList(curPage + 1), focusKeepRecyclerView);
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    /**
     * 初始化右侧信息
     */
    private void initCurFileInfo(OSFile file) {
        // Folders hide the size row and files show it.
        if (file.isDirectory()) {
            mCurFileSpaceLayout.setVisibility(View.GONE);
        } else {
            mCurFileSpaceLayout.setVisibility(View.VISIBLE);
        }
        Glide.with(mCurActivity)
                .load(file.iconBig())
                .apply(new RequestOptions().centerCrop())
                .into(mCurFileIcon);
        mCurFileName.setText(file.getName());
        // A time that formats to this fixed placeholder value shows an unknown-time label instead
        // of the raw string.
        if (file.getFmtTime().equals("1970-01-01 08:00:00")) {
            mCurFileTime.setText("未知时间");
        } else {
            mCurFileTime.setText(file.getFmtTime());
        }
        mCurFileSpace.setText(Utils.formatSize(file.getSize()));
        // The side panel and the top bar both show the path with its leading slash swapped for the
        // audio folder label.
        mCurFilePlace.setText(getCurFileUrl(file.getPath()));
        mCurFilePlaceTop.setText(getCurFileUrl(file.getPath()));
    }

    /**
     * 获取当前url
     */
    private String getCurFileUrl(String url) {
        // Only the first slash is replaced, so "/Music/a.mp3" becomes the label followed by
        // "Music/a.mp3". The resource text is used as a regex replacement, so a dollar sign or
        // backslash in it would be read specially.
        return url.replaceFirst("/", getString(R.string.dir_name_audio_replace));
    }


    /**
     * 获取云端列表
     */
    private void getFileList(int page) {
        // Each call builds its own API object and listener and asks for PAGE_SIZE entries of the
        // given page, sorted by the name_asc key. Nothing here links a reply to its request, so
        // each reply overwrites curPage with the page it reports.
        new ListDBAPI(userInfo).listener(new ListDBAPI.OnListDBListener() {
            @Override
            public void onSuccess(APIInfo info, int total, int curPage, ArrayList<OSFile> list) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                PrivateAudiosFragment.this.curPage = curPage;
                Log.d(TAG, "onSuccess: -----" +
                        curPage + "===" + total);
                // An empty library resets the panel and top bar to the audio folder defaults and
                // puts the empty view in the adapter. The append step below still runs for
                // whatever list came back.
                if (total == 0) {
                    mCurFileSpaceLayout.setVisibility(View.GONE);
                    mCurFilePlace.setText(R.string.dir_name_audio);
                    mCurFilePlaceTop.setText(R.string.dir_name_audio);
                    mCurFileName.setText(R.string.nav_top_text_music);
                    mCurFileTime.setText("未知时间");
                    emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) focusKeepRecyclerView.getParent(), false);
                    mEmptyViewTv = mCurActivity.$(emptyView, R.id.txt_content);
                    mEmptyViewTv.setText(R.string.audio_is_empty);
                    mEmptyViewIv = mCurActivity.$(emptyView, R.id.image_view);
                    mEmptyViewIv.setImageResource(R.drawable.pic_music_empty);
                    mAdapter.setEmptyView(emptyView);
                } else if (curPage == 0) {
                    // The first page replaces everything loaded so far.
                    mFileList.clear();
                } else if (curPage >= total - 1) {
                    // total is compared with a page index. With total 3, page 2 gives 2 >= 2,
                    // which ends load-more and shows the no-more toast; page 1 gives 1 >= 2,
                    // false, so it falls through to loadMoreComplete.
                    mAdapter.loadMoreEnd(true);
                    ToastHelper.showToast(R.string.no_more_to_load);
                } else {
                    mAdapter.loadMoreComplete();
                }
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                    // After any non-empty page, the panel and top bar go back to the first file of
                    // the whole list, not the first file of the new page.
                    String url = getCurFileUrl(mFileList.get(0).getPath());
                    mCurFilePlaceTop.setText(url);
                    OSFile file = mFileList.get(0);
                    initCurFileInfo(file);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(APIInfo info, int code, String msg) {
                // A failed request marks load-more as failed and shows the server message; the
                // list and curPage stay as they were.
                mAdapter.loadMoreFail();
                ToastHelper.showToast(msg);
            }

            @Override
            public void onStart(APIInfo info) {
            }
        }).audios(ServerAPIs.PAGE_SIZE, page, "name_asc");
    }
}
