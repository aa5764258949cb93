/*
 * Shows a browsable file tree for a TV list, starting from a single entry for the USB root and
 * loading folders from the server through ListDirAPI. onCreateView builds four root entries, picks
 * index 3 through initRootPath, and shows only that entry, with curPath null. A click stores its
 * row in mClickMap under the current path, then opens a folder, an image or audio set, or another
 * file. Each folder answer replaces mFileList, which the adapter draws, and fills a side panel
 * through initCurFileInfo. Back climbs one folder and restores the remembered row via
 * popClickPosition, until the root entry view, where it returns false.
 */
package com.alvoza.tv.example.ui.fragments;

import android.os.Bundle;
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

public class UsbFilesFragment extends Fragment {

    private static final String TAG = "UsbFilesFragment";

    /**
     * Session user, read once in onCreateView and passed to the adapter, to ListDirAPI and to
     * thumbnail loading.
     */
    protected UserInfo userInfo;

    private MainActivity mCurActivity;

    /**
     * Inflated root view, searched again in initCurFileInfo for the preview image.
     */
    private View view;
    /**
     * Inflated once and re-attached as the adapter's empty view whenever a folder comes back
     * empty.
     */
    private View emptyView;

    private LinearLayout mCurFileInfoLayout;
    private LinearLayout mCurFileSpaceLayout;
    private LinearLayout mCurFileFolderNumberLayout;
    private LinearLayout mCurFileNumberLayout;

    private TextView mCurFileName;
    private TextView mCurFileTime;
    private TextView mCurFileSpace;
    private TextView mCurFilePlace;
    private TextView mCurFilePlaceTop;
    private TextView mCurFileFolderNumber;
    private TextView mCurFileNumber;
    private TextView mContentTxt;

    private FilesAdapter mAdapter;

    /**
     * Holds a string resource id, not text; getCurFileUrl resolves it with getString.
     */
    private int rootDirName;

    /**
     * Four fixed root entries, at indexes 0 to 3, matching the cases in initRootPath.
     */
    private ArrayList<OSFile> mRootList = new ArrayList<>();
    /**
     * The adapter draws this same list, so it is changed in place with clear/add and then
     * notifyDataSetChanged.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();
    /**
     * Maps a folder path (with a trailing slash) to the row last clicked in it; the null key
     * stands for the root entry view.
     */
    private HashMap<String, Integer> mClickMap = new HashMap<>();

    private FocusKeepRecyclerView focusKeepRecyclerView;

    /**
     * Null means only the root entry is on screen; otherwise it is the folder being shown.
     */
    private String curPath = null;
    private String rootPath = null;
    /**
     * Index into mRootList that gotoRootDir shows.
     */
    private int curIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_files, container, false);
        userInfo = SessionManager.getUserInfo();
        initViews(view);
        initRootDir();   // 初始化顶层文件目录
        initRootPath(3); // 默认位置为 USB 目录
        gotoRootDir(false); // 设置位于顶层文件目录
        // initRootPath set curPath to the USB root; clearing it marks the root entry view, which
        // onBackPressed and popClickPosition test for null.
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

    private void initViews(View screenView) {
        mCurActivity = (MainActivity) getActivity();
        // Without a MainActivity host, no view, adapter or listener is set up.
        if (mCurActivity == null) {
            return;
        }

        mCurFileInfoLayout = mCurActivity.$(screenView, R.id.nav_right_content);
        mCurFileSpaceLayout = mCurActivity.$(screenView, R.id.nav_right_space);
        mCurFileFolderNumberLayout = mCurActivity.$(screenView, R.id.nav_right_directory);
        mCurFileNumberLayout = mCurActivity.$(screenView, R.id.nav_right_files);

        mCurFilePlaceTop = mCurActivity.$(screenView, R.id.text_left_place);
        mCurFileName = mCurActivity.$(screenView, R.id.text_right_name);
        mCurFileTime = mCurActivity.$(screenView, R.id.text_right_time);
        mCurFileSpace = mCurActivity.$(screenView, R.id.text_right_space);
        mCurFilePlace = mCurActivity.$(screenView, R.id.text_right_place);
        mCurFileFolderNumber = mCurActivity.$(screenView, R.id.text_right_directory_number);
        mCurFileNumber = mCurActivity.$(screenView, R.id.text_right_files_number);

        focusKeepRecyclerView = mCurActivity.$(screenView, R.id.recycler_view);
        focusKeepRecyclerView.addItemDecoration(new DividerItemDecoration(mCurActivity, DividerItemDecoration.VERTICAL));
        focusKeepRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dip2Px(5)));

        LinearLayoutManager layoutManager = new LinearLayoutManager(mCurActivity);
        focusKeepRecyclerView.setLayoutManager(layoutManager);
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(false);

        // The adapter keeps mFileList itself, so every later change to that list shows up after a
        // notify.
        mAdapter = new FilesAdapter(userInfo, mFileList);
        mAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Adding the slash gives "/a/b" and "/a/b/" the same key; at the root entry view
                // the key stays null, which HashMap accepts.
                if ((curPath != null) && !(curPath.endsWith("/"))) {
                    curPath = curPath + "/";
                }
                mClickMap.put(curPath, position);
                OSFile osFile = mAdapter.getItem(position);
                openFile(osFile, position);
            }
        });
        // Inflated with the list's parent only for layout parameters; false keeps it detached
        // until the adapter takes it.
        emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) focusKeepRecyclerView.getParent(), false);
        mContentTxt = mCurActivity.$(emptyView, R.id.txt_content);
        mContentTxt.setText(R.string.dir_is_empty);
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnFocusListener(new FilesAdapter.OnFocusListener() {
            @Override
            public void onFocus(int position) {
                OSFile curFileInfo = mFileList.get(position + 1);
                initCurFileInfo(curFileInfo);
            }
        });
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    public boolean onBackPressed() {
        // At the root entry view back is not handled here, so false is returned.
        if (curPath == null) {
            return false;
        }
        // Leaving the USB root returns to the single root entry, not to its parent folder.
        if (curPath.equals("/sata/usbdisk/")) {
            // curPath is cleared first, so gotoRootDir pops the row saved for the root entry view.
            curPath = null;
            gotoRootDir(true);
        } else {
            // Steps to the parent through FileUtils.getDirectory and reloads with scrollEnd true,
            // so the row clicked in that parent is selected again.
            curPath = FileUtils.getDirectory(curPath);
            getFileList(0, curPath, true);
        }
        return true;
    }

    // 初始化顶级文件目录
    private void initRootDir() {
        // One timestamp shared by all four entries.
        long ts = System.currentTimeMillis();

        // Cleared so a second call does not add the entries twice.
        mRootList.clear();

        // The order of adds fixes the indexes that initRootPath and curIndex refer to.
        OSFile privateFile = new OSFile();
        privateFile.setName(getString(R.string.root_name_private));
        privateFile.setPath("/");
        privateFile.setType("dir");
        privateFile.setCttime(ts);
        mRootList.add(privateFile);

        OSFile ariaFile = new OSFile();
        ariaFile.setName(getString(R.string.root_name_aria));
        ariaFile.setPath("/sata/download/complete/");
        ariaFile.setType("dir");
        ariaFile.setCttime(ts);
        mRootList.add(ariaFile);

        OSFile publicFile = new OSFile();
        publicFile.setName(getString(R.string.root_name_public));
        publicFile.setPath("public/");
        publicFile.setType("dir");
        publicFile.setCttime(ts);
        mRootList.add(publicFile);

        OSFile usbFile = new OSFile();
        usbFile.setName(getString(R.string.root_name_usb));
        usbFile.setPath("/sata/usbdisk/");
        usbFile.setType("dir");
        usbFile.setCttime(ts);
        mRootList.add(usbFile);
    }

    // 跳转到顶层文件目录
    private void gotoRootDir(Boolean positionCheck) {
        // The root entry view holds exactly one item, the mRootList entry at curIndex.
        mFileList.clear();
        mFileList.add(mRootList.get(curIndex));
        initCurFileInfo(mRootList.get(curIndex));
        mAdapter.notifyDataSetChanged();
        // On return via back the saved row is popped (0 if none was saved); on first display -1 is
        // passed.
        if (positionCheck) {
            mAdapter.select(popClickPosition());
        } else {
            mAdapter.select(-1);
        }
    }

    /**
     * Sets both the base path and its display label. An index outside 0 to 3 leaves rootPath and
     * rootDirName unchanged.
     */
    public void initRootPath(int index) {
        // Stored before the switch, so even an index outside 0 to 3 changes which entry
        // gotoRootDir reads.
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
        }
    }

    private void initCurFileInfo(OSFile curFileInfo) {
        // Images and videos load a user-specific thumbnail with a type icon on error; anything
        // else loads its large icon.
        if (curFileInfo.isImage()) {
            Glide.with(mCurActivity).load(curFileInfo.thumbnail(userInfo)).apply(
                    new RequestOptions().centerCrop().error(R.drawable.icon_pic)).into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else if (curFileInfo.isVideo()) {
            Glide.with(mCurActivity).load(curFileInfo.thumbnail(userInfo)).apply(
                    new RequestOptions().centerCrop().error(R.drawable.icon_video)).into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else {
            Glide.with(mCurActivity).load(curFileInfo.iconBig()).apply(new RequestOptions().centerCrop()).into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        }

        // Size is shown only for non-folders; the folder and file count rows are hidden in both
        // branches.
        if (curFileInfo.isDirectory()) {
            mCurFileSpaceLayout.setVisibility(View.GONE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        } else {
            mCurFileSpaceLayout.setVisibility(View.VISIBLE);
            mCurFileNumberLayout.setVisibility(View.GONE);
            mCurFileFolderNumberLayout.setVisibility(View.GONE);
        }

        mCurFileName.setText(curFileInfo.getName());
        String fmtTime = curFileInfo.getFmtTime();
        // A formatted time equal to this fixed string is shown as the "unknown time" text instead.
        if (fmtTime.equals("1970-01-01 08:00:00")) {
            mCurFileTime.setText("未知时间");
        } else {
            mCurFileTime.setText(fmtTime);
        }
        // Size is formatted for folders too, though its row is hidden for them.
        mCurFileSpace.setText(Utils.formatSize(curFileInfo.getSize()));
        // The same labelled path goes to the panel and to the top place label.
        String filePlace = getCurFileUrl(curFileInfo.getPath());
        mCurFilePlace.setText(filePlace);
        mCurFilePlaceTop.setText(filePlace);
        mCurFileFolderNumber.setText("未知文件夹数");
        mCurFileNumber.setText("未知文件数");
    }

    public int popClickPosition() {
        // A HashMap holds at most one entry per key, so at most one entry matches; removing it
        // means a saved row is restored once.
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
        // With no saved row the first row, 0, is returned.
        return 0;
    }

    /**
     * 获取文件夹数据
     *
     * @param path
     * @param scrollEnd 是否滚动到上次点击的位置
     */
    private void getFileList(final int firstPosition, String path, final boolean scrollEnd) {
        // Lists the folder sorted by name ascending; the result arrives in onSuccess.
        new ListDirAPI(userInfo).listener(new ListDirAPI.OnListDBListener() {
            @Override
            public void onStart(APIInfo apiInfo) {

            }

            @Override
            public void onSuccess(APIInfo apiInfo, ArrayList<OSFile> fileList) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                // Cleared first, so an empty answer leaves mFileList empty and the adapter shows
                // emptyView after the final notify.
                mFileList.clear();
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                    mCurFilePlaceTop.setVisibility(View.VISIBLE);
                    mCurFileInfoLayout.setVisibility(View.VISIBLE);
                    // openFile passes the clicked row and onBackPressed passes 0, so both reach
                    // select(0); only a caller passing -1 gets no selection.
                    if (firstPosition == -1) {
                        mAdapter.select(-1);
                    } else {
                        mAdapter.select(0);
                    }

                    // The top place label follows the first item until a restored row below
                    // replaces it.
                    mCurFilePlaceTop.setText(getCurFileUrl(mFileList.get(0).getPath()));

                    OSFile osFile = mFileList.get(0);
                    initCurFileInfo(osFile);
                } else {
                    mContentTxt.setText(R.string.dir_is_empty);
                    mAdapter.setEmptyView(emptyView);
                }

                // The saved row for curPath is taken out of mClickMap and becomes the selection,
                // overriding the first-row choice above.
                if (scrollEnd) {
                    int pos = popClickPosition();
                    if (pos >= 0 && !mFileList.isEmpty()) {
                        // Clamped to the last row: a saved 12 in a 5-item folder becomes 4.
                        if (pos >= mFileList.size()) {
                            pos = mFileList.size() - 1;
                        }
                        focusKeepRecyclerView.scrollToPosition(pos);
                        mAdapter.select(pos);
                        OSFile osFile = mFileList.get(pos);
                        initCurFileInfo(osFile);

                        mCurFilePlaceTop.setText(getCurFileUrl(mFileList.get(pos).getPath()));
                    }
                }
                // One notify after all changes to mFileList and the selection.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(APIInfo apiInfo, int statusCode, String errorResponse) {

            }
        }).list(path, "name_asc");
    }

    private String getCurFileUrl(String filePath) {
        // rootPath is used as a regular expression and only its first match is replaced by the
        // label; "/sata/usbdisk/a/b.mp3" becomes the USB label followed by "a/b.mp3".
        return filePath.replaceFirst(rootPath, getString(rootDirName));
    }

    private void openFile(OSFile osFile, int position) {
        if (osFile.isDirectory()) {
            // curPath is set before the request, so the next click in this folder is saved under
            // its path.
            curPath = osFile.getPath();
            getFileList(position, curPath, false);
        } else if (osFile.isImage()) {
            // Only images go to the viewer; index is the clicked item's place among them: for
            // [folder, image, text, image] and position 3, the list is the two images and index is
            // 1.
            ArrayList<OSFile> mediaFileList = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isImage()) {
                    if (position == i) {
                        index = mediaFileList.size();
                    }
                    mediaFileList.add(item);
                }
            }
            FileUtils.openOneOSPicture(mCurActivity, index, mediaFileList);
        } else if (osFile.isAudio()) {
            // Same filtering for audio, so the player gets only audio files and the clicked one's
            // index among them.
            ArrayList<OSFile> mediaFileList = new ArrayList<>();
            int index = 0;
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile item = mFileList.get(i);
                if (item.isAudio()) {
                    if (position == i) {
                        index = mediaFileList.size();
                    }
                    mediaFileList.add(item);
                }
            }
            FileUtils.openOneOSMusic(mCurActivity, index, mediaFileList);
        } else {
            // Any other file, including video, is passed to FileUtils.openOSFile with the user.
            FileUtils.openOSFile(mCurActivity, userInfo, osFile);
        }
    }
}
