/*
 * Shows the user's videos as a paged grid, sorted by the time_desc key. Each server reply stores
 * the page it reports in curPage, clears mFileList on page 0, appends the page, and refreshes the
 * adapter, which reads that same list. Load-more asks for the page after curPage. A click opens
 * the chosen item through the general file opener, using the session's user.
 */
package com.alvoza.tv.example.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.adapter.VideosAdapter;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.ListDBAPI;
import com.alvoza.tv.example.constant.Constants;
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
import com.alvoza.tv.example.widget.GridRecyclerDecoration;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;

public class PrivateVideosFragment extends Fragment {

    private static final String TAG = "PrivateVideosFragment";

    protected UserInfo userInfo;
    private VideosAdapter mAdapter;
    private FocusKeepRecyclerView focusKeepRecyclerView;
    /**
     * The adapter holds this same object, so it is only cleared and appended, never replaced.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();
    private MainActivity mCurActivity;
    /**
     * Holds the page index the server last reported, which load-more adds one to.
     */
    private int curPage = 0;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videos, container, false);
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
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) return;
        focusKeepRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(mCurActivity, Constants.GRID_VIDEO_COLUMNS_COUNT);
        focusKeepRecyclerView.setLayoutManager(layoutManager);
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(true);
        focusKeepRecyclerView.addItemDecoration(new GridRecyclerDecoration(Utils.dip2Px(1)));
        mAdapter = new VideosAdapter(userInfo, mFileList);
        // The item is read back from the adapter by position and opened with the session user.
        mAdapter.setOnItemClickListener((adapter,view1,position)-> FileUtils.openOSFile(mCurActivity, userInfo, mAdapter.getItem(position)));
        // Items fade in with the adapter's alpha animation as they appear.
        mAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        mAdapter.setOnLoadMoreListener(() -> getFileList(curPage + 1), focusKeepRecyclerView);
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    private void getFileList(int page) {
        // Each call asks for PAGE_SIZE entries of the given page. Replies are not matched to
        // requests, so the last reply decides curPage.
        new ListDBAPI(userInfo).listener(new ListDBAPI.OnListDBListener() {
            @Override
            public void onSuccess(APIInfo info, int total, int curPage, ArrayList<OSFile> list) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                PrivateVideosFragment.this.curPage = curPage;
                // An empty library puts a video-specific empty view in the adapter; the append
                // step below still runs.
                if (total == 0) {
                    emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) focusKeepRecyclerView.getParent(), false);
                    TextView emptyViewTv=mCurActivity.$(emptyView,R.id.txt_content);
                    emptyViewTv.setText(R.string.video_is_empty);
                    ImageView emptyViewIv=mCurActivity.$(emptyView,R.id.image_view);
                    emptyViewIv.setImageResource(R.drawable.pic_video_empty);
                    mAdapter.setEmptyView(emptyView);
                } else if (curPage == 0) {
                    // The first page replaces everything loaded so far.
                    mFileList.clear();
                } else if (curPage >= total - 1) {
                    // With total 2, page 1 gives 1 >= 1, so load-more ends and the toast shows.
                    mAdapter.loadMoreEnd(true);
                    ToastHelper.showToast(R.string.no_more_to_load);
                } else {
                    mAdapter.loadMoreComplete();
                }
                // A null or empty page leaves the list unchanged, but the adapter is still
                // refreshed.
                if (!EmptyUtils.isEmpty(list)) {
                    mFileList.addAll(list);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(APIInfo info, int code, String msg) {
                // On failure, load-more is marked failed and the message is shown; the list and
                // curPage do not change.
                mAdapter.loadMoreFail();
                ToastHelper.showToast(msg);
            }

            @Override
            public void onStart(APIInfo info) {
            }
        }).videos(ServerAPIs.PAGE_SIZE, page, "time_desc");
    }

}
