/*
 * Lets a user browse files in one of four fixed storage roots and shows details of the focused
 * item in a side panel. onCreateView builds the root entries, picks index 1 (the download root)
 * and shows only that entry, with curPath null. A click records the row under curPath in
 * mClickMap, then openFile either lists a directory asynchronously through ListDirAPI or hands
 * images, audio and other files to FileUtils. onBackPressed walks curPath upward until the
 * download root, then shows the single root entry again. When it returns to a directory,
 * popClickPosition restores the row clicked there.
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
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.adapter.FilesAdapter;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.ListDirAPI;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.SessionManager;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.FileUtils;
import com.alvoza.tv.example.utils.Utils;
import com.alvoza.tv.example.widget.FocusKeepRecyclerView;
import com.alvoza.tv.example.widget.SpacesItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OfflineFilesFragment extends Fragment {

    private static final String TAG = "OfflineFilesFragment";

    private View view;
    private MainActivity mCurActivity;

    private TextView mCurFilePlace;
    private TextView mCurFileName;
    private TextView mCurFileTime;
    private TextView mCurFileSpace;
    private TextView mCurFileFolderNumber;
    private TextView mCurFileNumber;
    private TextView mCurFilePlaceTop;

    private LinearLayout mCurFileInfoLayout;
    private LinearLayout mCurFileNumberLayout;
    private LinearLayout mCurFileFolderNumberLayout;
    private LinearLayout mCurFileSpaceLayout;

    private FilesAdapter mAdapter;
    /**
     * Holds four fixed entries built by initRootDir, indexed 0 to 3 in the same order as the cases
     * of initRootPath.
     */
    private ArrayList<OSFile> mRootList = new ArrayList<>();
    /**
     * The same list object is handed to FilesAdapter, so clearing or filling it and then calling
     * notifyDataSetChanged is how the rows change.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();
    /**
     * Maps a directory path (with a trailing slash, or null for the root entry view) to the row
     * last clicked there; popClickPosition consumes entries when the user goes back.
     */
    private HashMap<String, Integer> mClickMap = new HashMap<>();
    private FocusKeepRecyclerView focusKeepRecyclerView;

    /**
     * Selects which mRootList entry gotoRootDir shows; set only by initRootPath.
     */
    private int curIndex;
    /**
     * Holds a string resource id, not text; getCurFileUrl resolves it to replace the rootPath
     * prefix.
     */
    private int rootDirName;
    /**
     * Null means the single root entry is on screen rather than a directory listing; onBackPressed
     * relies on this to decide whether to consume the key.
     */
    private String curPath = null;
    private String rootPath = null;

    protected UserInfo userInfo;

    private View emptyView;
    private TextView mContentTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_files, container, false);
        userInfo = SessionManager.getUserInfo();
        initViews(view);

        // mRootList must be filled before gotoRootDir indexes it, and initRootPath must set
        // curIndex, rootPath and rootDirName before initCurFileInfo builds the displayed place.
        initRootDir();

        // Also sets curPath to the root path, which is reset to null just after gotoRootDir.
        initRootPath(1);

        gotoRootDir(false);
        curPath = null; // only the root entry is shown

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void onChangeFocus() {
        focusKeepRecyclerView.requestFocus();
    }

    private void initViews(View view) {
        // Without an activity, every view field and mAdapter are left unset.
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) {
            return;
        }

        mCurFileInfoLayout = mCurActivity.$(view, R.id.nav_right_content);

        mCurFileSpaceLayout = mCurActivity.$(view, R.id.nav_right_space);
        mCurFileFolderNumberLayout = mCurActivity.$(view, R.id.nav_right_directory);
        mCurFileNumberLayout = mCurActivity.$(view, R.id.nav_right_files);
        mCurFilePlaceTop = mCurActivity.$(view, R.id.text_left_place);

        mCurFileName = mCurActivity.$(view, R.id.text_right_name);
        mCurFileTime = mCurActivity.$(view, R.id.text_right_time);
        mCurFileSpace = mCurActivity.$(view, R.id.text_right_space);
        mCurFilePlace = mCurActivity.$(view, R.id.text_right_place);
        mCurFileFolderNumber = mCurActivity.$(view, R.id.text_right_directory_number);
        mCurFileNumber = mCurActivity.$(view, R.id.text_right_files_number);

        focusKeepRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        focusKeepRecyclerView.addItemDecoration(new DividerItemDecoration(mCurActivity, DividerItemDecoration.VERTICAL));
        focusKeepRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dip2Px(5)));
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCurActivity);
        focusKeepRecyclerView.setLayoutManager(layoutManager);
        // Focus may leave the list sideways to neighbouring panes but not past its top or bottom.
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(false);
        mAdapter = new FilesAdapter(userInfo, mFileList);
        mAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Log.d(TAG, "Remember click: " + position + " --> " + curPath);
                // Keys get a trailing slash so they can equal curPath later; at the root entry
                // view curPath is null and the row is stored under a null key, which HashMap
                // allows.
                if (curPath != null && !curPath.endsWith("/")) {
                    curPath += "/";
                }
                // For example, clicking row 3 inside "/sata/download/complete/movies" stores
                // "/sata/download/complete/movies/" mapped to 3.
                mClickMap.put(curPath, position);
                openFile(mAdapter.getItem(position), position);
            }
        });
        emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty,
                (ViewGroup) focusKeepRecyclerView.getParent(), false);
        mContentTxt = mCurActivity.$(emptyView, R.id.txt_content);
        mContentTxt.setText(R.string.dir_is_empty);
        // The adapter shows emptyView whenever mFileList has no items.
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnFocusListener(new FilesAdapter.OnFocusListener() {
            @Override
            public void onFocus(int position) {
                OSFile osFile = mFileList.get(position + 1);
                initCurFileInfo(osFile);
            }
        });
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    /**
     * @return True if the listener has consumed the event, false
     * otherwise.
     */
    public boolean onBackPressed() {
        // At the root entry view there is nothing to go back to, so the key is left to the caller.
        if (curPath == null) {
            return false;
        }
        // An exact string match with a trailing slash; leaving the download root shows the root
        // entry again, highlighted, and marks the root view with a null curPath.
        if (curPath.equals("/sata/download/complete/")) {
            gotoRootDir(true);
            curPath = null;
        } else {
            curPath = FileUtils.getDirectory(curPath);
            // Position 0 selects row 0, and scroll2Last true then moves the selection to the row
            // remembered for the parent directory.
            getFileList(0, curPath, true);
        }
        return true;
    }

    private void initRootDir() {
        // All four entries share one timestamp, so the panel shows when the fragment was created.
        long curTime = System.currentTimeMillis();
        // Clearing first keeps repeated calls from adding duplicate entries.
        mRootList.clear();
        OSFile osFile = new OSFile();
        osFile.setName(getString(R.string.root_name_private));
        osFile.setPath("/");
        osFile.setType("dir");
        osFile.setCttime(curTime);
        mRootList.add(osFile);
        osFile = new OSFile();
        osFile.setName(getString(R.string.root_name_aria));
        osFile.setPath("/sata/download/complete/");
        osFile.setType("dir");
        osFile.setCttime(curTime);
        mRootList.add(osFile);
        osFile = new OSFile();
        osFile.setName(getString(R.string.root_name_public));
        osFile.setPath("public/");
        osFile.setType("dir");
        osFile.setCttime(curTime);
        mRootList.add(osFile);
        osFile = new OSFile();
        osFile.setName(getString(R.string.root_name_usb));
        osFile.setPath("/sata/usbdisk/");
        osFile.setType("dir");
        osFile.setCttime(curTime);
        mRootList.add(osFile);
    }

    /**
     * Shows only the mRootList entry at curIndex; selectFirst true selects row 0, false passes -1
     * instead.
     */
    private void gotoRootDir(Boolean selectFirst) {
        mFileList.clear();
        mFileList.add(mRootList.get(curIndex));
        initCurFileInfo(mRootList.get(curIndex));

        if (selectFirst) {
            mAdapter.select(0);
        } else {
            mAdapter.select(-1);
        }

        mAdapter.notifyDataSetChanged();
    }

    public void initRootPath(int index) {
        // Assigned before the switch, so an index outside 0 to 3 still changes curIndex while
        // rootPath, rootDirName and curPath keep their earlier values.
        curIndex = index;
        switch (index) {
            case 0:
                rootPath = "/";
                rootDirName = R.string.dir_name_private;
                curPath = rootPath;
                break;
            case 1:
                rootPath = "/sata/download/complete/";
                rootDirName = R.string.dir_name_aria;
                curPath = rootPath;
                break;
            case 2:
                rootPath = "public/";
                rootDirName = R.string.dir_name_public;
                curPath = rootPath;
                break;
            case 3:
                rootPath = "/sata/usbdisk/";
                rootDirName = R.string.dir_name_usb;
                curPath = rootPath;
                break;
            default:
                break;
        }
    }

    private void initCurFileInfo(OSFile osFile) {
        // Images and videos load a thumbnail built with userInfo and fall back to a type icon on
        // error; any other file loads iconBig without a fallback.
        if (osFile.isImage()) {
            Glide.with(mCurActivity)
                    .load(osFile.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop()
                            .error(R.drawable.icon_pic))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else if (osFile.isVideo()) {
            Glide.with(mCurActivity)
                    .load(osFile.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop()
                            .error(R.drawable.icon_video))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else {
            Glide.with(mCurActivity)
                    .load(osFile.iconBig())
                    .apply(new RequestOptions().centerCrop())
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        }

        // Directories hide the size row; files show only the size row; the count rows are hidden
        // in both cases.
        if (osFile.isDirectory()) {
            mCurFileSpaceLayout.setVisibility(View.GONE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        } else {
            mCurFileSpaceLayout.setVisibility(View.VISIBLE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        }

        mCurFileName.setText(osFile.getName());
        // This exact string is the Unix epoch rendered at UTC+8, treated as having no time and
        // shown as an "unknown time" label.
        if (osFile.getFmtTime().equals("1970-01-01 08:00:00")) {
            mCurFileTime.setText("未知时间");
        } else {
            mCurFileTime.setText(osFile.getFmtTime());
        }
        mCurFileSpace.setText(Utils.formatSize(osFile.getSize()));
        mCurFilePlace.setText(getCurFileUrl(osFile.getPath()));
        mCurFilePlaceTop.setText(getCurFileUrl(osFile.getPath()));
        // The counts are set to fixed "unknown" labels; their rows were hidden above.
        mCurFileFolderNumber.setText("未知文件夹数");
        mCurFileNumber.setText("未知文件数");
    }

    /**
     * Scans entries linearly and removes and returns the one whose key equals curPath, with null
     * matching only a null key; 0 when none matches. Removal means each remembered row is restored
     * at most once.
     */
    private int popClickPosition() {
        Iterator<Map.Entry<String, Integer>> iterator = mClickMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String key = entry.getKey();
            int value = entry.getValue();

            if (curPath == null) {
                if (key == null) {
                    iterator.remove();
                    return value;
                }
            } else if (key != null && key.equals(curPath)) {
                iterator.remove();
                return value;
            }
        }

        return 0;
    }

    /**
     * The request is asynchronous and the list is sorted by name ascending; position -1 selects
     * nothing and any other value selects row 0, while scroll2Last restores a remembered row
     * afterwards.
     */
    private void getFileList(final int position, String path, final boolean scroll2Last) {
        new ListDirAPI(userInfo).listener(new ListDirAPI.OnListDBListener() {
            @Override
            public void onSuccess(APIInfo info, ArrayList<OSFile> result) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                mFileList.clear();
                // On an empty result the list stays cleared, the "directory is empty" text is
                // shown, and the panel keeps describing the previous file.
                if (EmptyUtils.isEmpty(result)) {
                    // Empty
                    mContentTxt.setText(R.string.dir_is_empty);
                    mAdapter.setEmptyView(emptyView);
                } else {
                    // OK
                    mFileList.addAll(result);

                    mCurFilePlaceTop.setVisibility(View.VISIBLE);
                    mCurFileInfoLayout.setVisibility(View.VISIBLE);
                    if (position == -1) {
                        mAdapter.select(-1);
                    } else {
                        mAdapter.select(0);
                    }
                    String placeTop = getCurFileUrl(mFileList.get(0).getPath());
                    mCurFilePlaceTop.setText(placeTop);
                    OSFile osFile = mFileList.get(0);
                    initCurFileInfo(osFile);
                }

                if (scroll2Last) {
                    int scrollPosition = popClickPosition();
                    if (scrollPosition >= 0 && !mFileList.isEmpty()) {
                        // Clamps a stale row to the last item: a remembered row 7 in a directory
                        // that now holds 5 items becomes 4.
                        if (scrollPosition >= mFileList.size()) {
                            scrollPosition = mFileList.size() - 1;
                        }
                        focusKeepRecyclerView.scrollToPosition(scrollPosition);
                        mAdapter.select(scrollPosition);
                        OSFile osFile = mFileList.get(scrollPosition);
                        initCurFileInfo(osFile);
                        String placeTop = getCurFileUrl(mFileList.get(scrollPosition).getPath());
                        mCurFilePlaceTop.setText(placeTop);
                    }
                }

                // Called once after every change to mFileList and the selection, so the rows
                // redraw together.
                mAdapter.notifyDataSetChanged();
            }

            // Failures and the start callback are ignored, so the current list stays on screen.
            @Override
            public void onFailure(APIInfo info, int code, String message) {
            }

            @Override
            public void onStart(APIInfo info) {
            }
        }).list(path, "name_asc");
    }

    private String getCurFileUrl(String filePath) {
        // replaceFirst swaps only the leading root for its display name: with root
        // "/sata/download/complete/", "/sata/download/complete/a.mp4" becomes that name followed
        // by "a.mp4".
        return filePath.replaceFirst(rootPath, getString(rootDirName));
    }

    private void openFile(OSFile file, final int position) {
        if (file.isDirectory()) {
            // curPath moves into the directory before the request, so later clicks and back
            // presses work relative to it.
            curPath = file.getPath();
            getFileList(position, curPath, false);
        } else if (file.isImage()) {
            // Collects only the images and maps the clicked row to its index among them: for rows
            // [dir, img, txt, img], clicking row 3 gives curPos 1.
            ArrayList<OSFile> imgs = new ArrayList<>();
            int curPos = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isImage()) {
                    if (position == i) {
                        curPos = imgs.size();
                    }
                    imgs.add(item);
                }
            }
            FileUtils.openOneOSPicture(mCurActivity, curPos, imgs);
        } else if (file.isAudio()) {
            // Same mapping as for images, restricted to audio items, so the player starts at the
            // clicked track.
            ArrayList<OSFile> audios = new ArrayList<>();
            int curPos = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isAudio()) {
                    if (position == i) {
                        curPos = audios.size();
                    }
                    audios.add(item);
                }
            }
            FileUtils.openOneOSMusic(mCurActivity, curPos, audios);
        } else {
            // Any remaining type is opened by FileUtils, which also receives userInfo.
            FileUtils.openOSFile(mCurActivity, userInfo, file);
        }
    }
}
