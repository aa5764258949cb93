/*
 * A TV file browser that starts on one of four fixed root entries and lets the user walk into
 * directories listed by ListDirAPI, with a side panel showing details of the focused or selected
 * item. The list on screen is mFileList, shared with FilesAdapter and refilled in place. curPath
 * is null while only the root entry is shown and holds the listed directory otherwise; rootPath
 * and rootDirName come from initRootPath. mClickMap stores the clicked row per directory so that
 * going back restores the selection. onCreateView must run initViews before gotoRootDir, because
 * gotoRootDir uses the adapter that initViews builds.
 */
package com.alvoza.tv.example.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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

/**
 * text右侧文件目录列表
 */
public class PrivateAllFilesFragment extends Fragment {
    private static final String TAG = "PrivateAllFilesFragment";

    private MainActivity mCurActivity;

    protected UserInfo userInfo;
    private View view;

    /**
     * Holds the four fixed root entries built by initRootDir; their order matches the cases of
     * initRootPath, so curIndex picks the same root in both.
     */
    private ArrayList<OSFile> mRootList = new ArrayList<>();

    /**
     * Backing list of the adapter; it is cleared and refilled rather than replaced, so the adapter
     * keeps the same reference and only needs notifyDataSetChanged.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();

    private FocusKeepRecyclerView mRecyclerView;
    private FilesAdapter mAdapter;

    private TextView mContentTxt;

    /**
     * Maps a directory path (ending in "/", or null at root level) to the row clicked in it;
     * popClickPosition removes the entry when that directory is listed again by back navigation.
     */
    private HashMap<String, Integer> mClickMap = new HashMap<>();

    private View emptyView;

    private ScrollView mScrollView;

    private LinearLayout mCurFileInfoLayout;

    private TextView mCurFileName;
    private TextView mCurFileTime;
    private TextView mCurFileSpace;
    private TextView mCurFilePlace;
    private TextView mCurFileFolderNumber;
    private TextView mCurFileNumber;
    private TextView mCurFilePlaceTop;

    private LinearLayout mCurFileSpaceLayout;
    private LinearLayout mCurFileFolderNumberLayout;
    private LinearLayout mCurFileNumberLayout;

    /**
     * String resource id whose text replaces the rootPath prefix in displayed paths.
     */
    private int rootDirName;

    /**
     * Null means only the root entry is shown, and then onBackPressed reports the key as not
     * handled.
     */
    private String curPath = null;
    private String rootPath = null;

    private int curIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_files, container, false);

        userInfo = SessionManager.getUserInfo();

        initViews(view);

        // mRootList must be filled before gotoRootDir reads mRootList.get(curIndex).
        initRootDir();

        // Selects root 0 and sets curPath to its path; curPath is then reset to null below because
        // the directory itself is not listed yet.
        initRootPath(0);

        // Only the first creation selects the root entry; later ones show it with no selection
        // (select(-1)).
        if(mCurActivity.isFirst){
            gotoRootDir(true);
            mCurActivity.isFirst = false;
        }else{
            gotoRootDir(false);
        }
        curPath = null; // only the root entry is shown

        Log.d(TAG, "onCreateView curPath==" + curPath);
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


    /**
     * Moves key focus into the file list.
     */
    public void onChangeFocus() {
        mRecyclerView.requestFocus();
    }

    private void initViews(View view) {
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) {
            return;
        }

        mCurFileInfoLayout = mCurActivity.$(view, R.id.nav_right_content);

        mScrollView = mCurActivity.$(view, R.id.scroll_id);
        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);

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

        mRecyclerView = mCurActivity.$(view, R.id.recycler_view);
        //分割线
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mCurActivity, DividerItemDecoration.VERTICAL));
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dip2Px(5)));
        LinearLayoutManager layoutManager = new LinearLayoutManager(mCurActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new FilesAdapter(userInfo, mFileList);
        mAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        // The row is stored under the current directory before the file is opened, so returning to
        // this directory can reselect it.
        mAdapter.setOnItemClickListener((a, v, position) -> {

            Log.d(TAG, "Remember click: " + position + " --> " + curPath);

            // Appends a trailing slash to curPath itself as well as to the key, e.g. "public/docs"
            // becomes "public/docs/"; a null curPath stays null and is stored as a null key.
            if (curPath != null && !curPath.endsWith("/")) {
                curPath += "/";
            }
            mClickMap.put(curPath, position);

            OSFile file = mAdapter.getItem(position);
            openFile(file, position);
        });

        // Inflated with the list's parent only for layout parameters and not attached, because the
        // adapter places it when the list is empty.
        emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) mRecyclerView.getParent(), false);
        mContentTxt = mCurActivity.$(emptyView, R.id.txt_content);
        mContentTxt.setText(R.string.dir_is_empty);
        mAdapter.setEmptyView(emptyView);

        //设置焦点监听
        mAdapter.setOnFocusListener(i -> {
            initCurFileInfo(mFileList.get(i + 1));
        });

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Returns false when nothing was handled (root entry shown), so the caller can act on the key
     * itself; true otherwise.
     */
    public boolean onBackPressed() {

        Log.d(TAG, "backParentDir: curPath==" + curPath);

        if (curPath == null) {
            return false;
        }

        // 只有在目录下返回
        // 返回父目录，直到顶层目录
        if (curPath.equals(rootPath)) {
            gotoRootDir(true); // 返回根目录
            curPath = null;    // 没有上一级
        } else {
            // 上一级
            curPath = FileUtils.getDirectory(curPath);
            // isScroll true makes the answer restore the row remembered for the parent directory
            // through popClickPosition.
            getFileList(0, curPath, true);
            // Selects the first row at once; the asynchronous answer may later move the selection
            // to the remembered row.
            mAdapter.select(0);
        }

        return true;
    }

    //初始化根目录列表
    private void initRootDir() {
        // Every root entry gets the same creation time, read once here.
        long systime = System.currentTimeMillis();

        mRootList.clear();

        OSFile privateFile = new OSFile();
        privateFile.setName(getString(R.string.root_name_private));
        privateFile.setPath("/");
        privateFile.setType("dir");
        privateFile.setCttime(systime);
        mRootList.add(privateFile);

        OSFile ariaFile = new OSFile();
        ariaFile.setName(getString(R.string.root_name_aria));
        ariaFile.setPath("/sata/download/complete/");
        ariaFile.setType("dir");
        ariaFile.setCttime(systime);
        mRootList.add(ariaFile);

        OSFile publicFile = new OSFile();
        publicFile.setName(getString(R.string.root_name_public));
        publicFile.setPath("public/");
        publicFile.setType("dir");
        publicFile.setCttime(systime);
        mRootList.add(publicFile);

        OSFile usbFile = new OSFile();
        usbFile.setName(getString(R.string.root_name_usb));
        usbFile.setPath("/sata/usbdisk/");
        usbFile.setType("dir");
        usbFile.setCttime(systime);
        mRootList.add(usbFile);
    }

    /**
     * Replaces the list with the single root entry at curIndex and shows its details; the entry is
     * selected only when isFirst is true.
     */
    private void gotoRootDir(Boolean isFirst) {
        mFileList.clear();
        mFileList.add(mRootList.get(curIndex));
        //默认显示第一项的文件详情
        initCurFileInfo(mRootList.get(curIndex));

        if (isFirst) {
            mAdapter.select(0);
        } else {
            mAdapter.select(-1);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Values outside 0 to 3 leave rootPath, rootDirName and curPath unchanged, but still set
     * curIndex.
     */
    public void initRootPath(int i) {
        curIndex = i;
        // Each valid case also points curPath at the root directory, and its path must match the
        // entry added at the same index in initRootDir.
        switch (i) {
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
        }
    }

    // 显示隐藏
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Fills the details panel from one entry: images and videos load a thumbnail with a
     * type-specific fallback icon, other files load their big icon.
     */
    private void initCurFileInfo(OSFile file) {
        if (file.isImage()) {
            Glide.with(mCurActivity)
                    .load(file.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_pic))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));

        } else if (file.isVideo()) {
            Glide.with(mCurActivity)
                    .load(file.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_video))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else {
            Glide.with(mCurActivity)
                    .load(file.iconBig())
                    .apply(new RequestOptions().centerCrop())
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        }

        // Directories hide the size row and files show it; the folder and file count rows are
        // hidden in both branches, so their placeholder texts below are never visible.
        if (file.isDirectory()) {
            mCurFileSpaceLayout.setVisibility(View.GONE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        } else {
            mCurFileSpaceLayout.setVisibility(View.VISIBLE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        }

        mCurFileName.setText(file.getName());
        // This exact formatted time is treated as unknown and shown with the placeholder text
        // instead.
        if (file.getFmtTime().equals("1970-01-01 08:00:00")) {
            mCurFileTime.setText("未知时间");
        } else {
            mCurFileTime.setText(file.getFmtTime());
        }
        mCurFileSpace.setText(Utils.formatSize(file.getSize()));
        mCurFilePlace.setText(getCurFileUrl(file.getPath()));
        mCurFilePlaceTop.setText(getCurFileUrl(file.getPath()));
        mCurFileFolderNumber.setText("未知文件夹数");
        mCurFileNumber.setText("未知文件数");

    }

    /**
     * Finds the entry keyed by curPath (a null key matches a null curPath), removes it so it is
     * used once, and returns its row; returns 0 when none matches, which puts the list on its
     * first row.
     */
    public int popClickPosition() {
        Iterator<Map.Entry<String, Integer>> iterator = mClickMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            String path = entry.getKey();
            int position = entry.getValue();

            if (curPath == null) {
                if (path == null) {
                    iterator.remove();
                    return position;
                }
            } else {
                if (path != null && path.equals(curPath)) {
                    iterator.remove();
                    return position;
                }
            }
        }

        return 0;
    }

    /**
     * Lists a directory asynchronously; the parameter curPath hides the field of the same name.
     * position is only checked against -1, which clears the selection, and isScroll asks for the
     * remembered row to be restored.
     */
    private void getFileList(int position, String curPath, boolean isScroll) {
        new ListDirAPI(userInfo)
                .listener(new ListDirAPI.OnListDBListener() {
                    @Override
                    public void onStart(APIInfo info) {
                    }

                    @Override
                    public void onSuccess(APIInfo info, ArrayList<OSFile> list) {
                        // An answer that comes after the fragment has left its activity changes nothing.
                        if (!isAdded()) return;

                        // Cleared before the emptiness check, so an empty answer leaves an empty
                        // list and the empty view.
                        mFileList.clear();

                        if (!EmptyUtils.isEmpty(list)) {
                            mFileList.addAll(list);
                            //显示隐藏的view
                            mCurFilePlaceTop.setVisibility(View.VISIBLE);
                            mCurFileInfoLayout.setVisibility(View.VISIBLE);
                            //正常情况--选中第一个，异常情况--取消选中
                            if (position == -1) {
                                mAdapter.select(-1);
                            } else {
                                // Resets the details panel scroll so the new first entry's details
                                // start at the top.
                                mScrollView.scrollTo(0, 0);
                                mAdapter.select(0);
                            }
                            String fileUrl = getCurFileUrl(mFileList.get(0).getPath());
                            mCurFilePlaceTop.setText(fileUrl);
                            initCurFileInfo(mFileList.get(0));
                        } else {
                            mContentTxt.setText(R.string.dir_is_empty);
                            mAdapter.setEmptyView(emptyView);
                        }

                        if (isScroll) {
                            // This local hides the position parameter. A remembered row past the
                            // new list end is clamped, e.g. row 7 in a list of 5 becomes row 4.
                            int position = popClickPosition();
                            if (position >= 0 && !mFileList.isEmpty()) {
                                if (position >= mFileList.size()) {
                                    position = mFileList.size() - 1;
                                }
                                mRecyclerView.scrollToPosition(position);
                                mAdapter.select(position);

                                OSFile file = mFileList.get(position);
                                initCurFileInfo(file);

                                String curFileUrl = getCurFileUrl(mFileList.get(position).getPath());
                                mCurFilePlaceTop.setText(curFileUrl);
                            }

                            Log.d(TAG, "Scroll to last: " + position + " --> " + curPath);
                        }

                        // One redraw after all changes above, covering both the new list and the
                        // restored selection.
                        mAdapter.notifyDataSetChanged();
                    }

                    // A failed listing leaves mFileList and the selection as they were.
                    @Override
                    public void onFailure(APIInfo info, int err, String msg) {
                    }

                })
                .list(curPath, "name_asc");
    }

    /**
     * replaceFirst treats rootPath as a pattern and replaces its first match, e.g. with rootPath
     * "/sata/usbdisk/", "/sata/usbdisk/a.mp4" becomes the USB directory name followed by "a.mp4".
     */
    private String getCurFileUrl(String filePath) {
        return filePath.replaceFirst(rootPath, getString(rootDirName));
    }

    /**
     * Directories are listed in place; images and audio open in viewers that receive every entry
     * of that kind in the current list; other files open on their own.
     */
    private void openFile(OSFile file, int position) {

        // 文件夹
        if (file.isDirectory()) {
            // curPath moves to the clicked directory before the answer arrives, so the next click
            // records its row under the new path.
            curPath = file.getPath();
            getFileList(position, curPath, false);
            return;
        }

        // 使用op显示文件
        if (file.isImage()) {
            // The viewer index counts only images, e.g. for [dir, img, txt, img] a click on row 3
            // gives osFiles [img, img] and index 1.
            ArrayList<OSFile> osFiles = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isImage()) {
                    if (position == i) {
                        index = osFiles.size();
                    }
                    osFiles.add(item);
                }
            }

            FileUtils.openOneOSPicture(mCurActivity, index, osFiles);
        } else if (file.isAudio()) {
            // The same counting as for images, over audio entries, so index is the clicked track's
            // place among the audio files only.
            ArrayList<OSFile> osFiles = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isAudio()) {
                    if (position == i) {
                        index = osFiles.size();
                    }
                    osFiles.add(item);
                }
            }

            FileUtils.openOneOSMusic(mCurActivity, index, osFiles);
        } else {
            FileUtils.openOSFile(mCurActivity, userInfo, file);
        }
    }
}
