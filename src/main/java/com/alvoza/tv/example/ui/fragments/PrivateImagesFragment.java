/*
 * Shows the user's pictures in a grid, grouped under date headers and loaded page by page with the
 * cttime_desc key. Each page is appended to mTotalFileList, the flat list given to the picture
 * viewer. It is also expanded into mFileList, the adapter's rows, where a header row comes before
 * the first file of each new date. fileListPos and titleList carry across pages, so file rows keep
 * their flat index and a date that spans two pages gets only one header. A reply for page 0 clears
 * all of them.
 */
package com.alvoza.tv.example.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.adapter.TimelineAdapter;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.ListDBAPI;
import com.alvoza.tv.example.constant.Constants;
import com.alvoza.tv.example.constant.ServerAPIs;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.TimelineSection;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.utils.FileUtils;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.utils.Utils;
import com.alvoza.tv.example.widget.FocusKeepRecyclerView;
import com.alvoza.tv.example.widget.GridRecyclerDecoration;

import java.util.ArrayList;

public class PrivateImagesFragment extends Fragment {

    private static final String TAG = "PrivateImagesFragment";

    protected UserInfo userInfo;
    private TimelineAdapter mAdapter;
    private FocusKeepRecyclerView focusKeepRecyclerView;
    /**
     * These are the adapter's rows, header and file entries mixed. The adapter holds this same
     * object, so it is only cleared and appended.
     */
    private ArrayList<TimelineSection> mFileList = new ArrayList<>();
    private MainActivity mCurActivity;
    private int curPage = 0;
    /**
     * Titles that already have a header row, checked before another header is added.
     */
    private ArrayList<String> titleList = new ArrayList<>();
    /**
     * The flat file list in server order; the indexes stored in rows point into it.
     */
    private ArrayList<OSFile> mTotalFileList = new ArrayList<>();
    private View emptyView;
    /**
     * The next index into mTotalFileList, stored in each file row so a click maps back to the flat
     * list.
     */
    private int fileListPos = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_images, container, false);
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
    public void onDestroy() {
        super.onDestroy();
    }

    private void initViews(View view) {
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) return;
        focusKeepRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(mCurActivity, Constants.GRID_COLUMNS_COUNT);
        focusKeepRecyclerView.setLayoutManager(layoutManager);
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(true);
        focusKeepRecyclerView.addItemDecoration(new GridRecyclerDecoration(Utils.dip2Px(1)));
        mAdapter = new TimelineAdapter(mCurActivity, userInfo, mFileList);
        mAdapter.setOnItemClickListener((ad, v, pos) -> {
            // The row's stored index turns an adapter position into a flat-list index. For rows
            // [header A, f0, f1, header B, f2], clicking position 4 gives 2, which opens
            // mTotalFileList entry 2.
            int filePos = mFileList.get(pos).getPosition();
            FileUtils.openOneOSPicture(mCurActivity, filePos, mTotalFileList);
        });
        mAdapter.setOnLoadMoreListener(() -> getFileList(curPage + 1), focusKeepRecyclerView);
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    private void getFileList(int page) {
        new ListDBAPI(userInfo).listener(new ListDBAPI.OnListDBListener() {
            @Override
            public void onSuccess(APIInfo info, int total, int curPage, ArrayList<OSFile> list) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                PrivateImagesFragment.this.curPage = curPage;
                // With no files, the adapter gets the empty view; the append steps below still run
                // with the returned list.
                if (total == 0) {
                    emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) focusKeepRecyclerView.getParent(), false);
                    TextView emptyViewTv = mCurActivity.$(emptyView, R.id.txt_content);
                    emptyViewTv.setText(R.string.image_is_empty);
                    mAdapter.setEmptyView(emptyView);
                    mAdapter.notifyDataSetChanged();
                } else if (curPage == 0) {
                    // The running index, both lists and the titles are reset together. If only
                    // some were cleared, rows would point at the wrong flat index or headers would
                    // be lost.
                    fileListPos = 0;
                    mTotalFileList.clear();
                    mFileList.clear();
                    titleList.clear();
                } else if (curPage >= total - 1) {
                    // With total 4, page 3 gives 3 >= 3 and ends load-more with a toast; pages 1
                    // and 2 fall through to loadMoreComplete.
                    mAdapter.loadMoreEnd(true);
                    ToastHelper.showToast(R.string.no_more_to_load);
                } else {
                    mAdapter.loadMoreComplete();
                }
                // The flat list grows in the same order the rows are built next, which keeps each
                // stored index in step with its file.
                mTotalFileList.addAll(list);
                notifyRefreshComplete(list);
            }

            @Override
            public void onFailure(APIInfo info, int code, String msg) {
                mAdapter.loadMoreFail();
                ToastHelper.showToast(msg);
            }

            @Override
            public void onStart(APIInfo info) {
            }
        }).images(ServerAPIs.PAGE_SIZE, page, "cttime_desc");
    }

    /**
     * 刷新完毕
     */
    private void notifyRefreshComplete(ArrayList<OSFile> list) {
        String fmt = mCurActivity.getResources().getString(R.string.fmt_time_header);
        for (int i = 0; i < list.size(); i++) {
            OSFile f = list.get(i);
            // cttime is in seconds; multiplying by 1000L keeps the math in long, so 86400 becomes
            // 86400000 ms.
            long time = f.getCttime() * 1000L;
            String title = FileUtils.formatTime(time, fmt);
            // A time that formats to this fixed placeholder day is grouped under an unknown-time
            // title.
            if (title != null && title.equals("1970-01-01")) {
                title = "未知时间";
            }
            // A header row is built on every pass but is only added the first time its title
            // appears.
            TimelineSection s = new TimelineSection(true, title);
            if (!titleList.contains(title)) {
                titleList.add(title);
                mFileList.add(s);
            }
            TimelineSection section = new TimelineSection(f, fileListPos);
            mFileList.add(section);
            fileListPos++;
        }
        mAdapter.notifyDataSetChanged();
    }

}
