/*
 * Shows a file browser in a fragment, with a list on the left and a detail panel on the right for
 * the focused or selected entry. It starts on a single root entry chosen by initRootPath, with
 * curPath null. Clicking a directory sets curPath and loads its listing through ListDirAPI, whose
 * callback refills mFileList and refreshes the panel. Each click first saves its row in mClickMap
 * under the current path. onBackPressed then moves up a level, or back to the root entry, and pops
 * that row to restore the selection. Images and audio open as a playlist of the same-typed
 * entries; other files go to FileUtils.openOSFile.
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

import androidx.annotation.Nullable;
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

public class PublicFilesFragment extends Fragment {

    private static final String TAG = "PublicFilesFragment";

    private MainActivity mCurActivity;
    private LinearLayout mCurFileInfoLayout, mCurFileSpaceLayout, mCurFileFolderNumberLayout, mCurFileNumberLayout;
    private TextView mCurFilePlace, mCurFilePlaceTop, mCurFileName, mCurFileNumber, mCurFileSpace, mCurFileFolderNumber, mCurFileTime, mContentTxt;
    private FocusKeepRecyclerView focusKeepRecyclerView;
    private View view, emptyView;

    /**
     * Holds four fixed root entries from initRootDir, in the order initRootPath's cases use: 0
     * private, 1 aria, 2 public, 3 usb.
     */
    private ArrayList<OSFile> mRootList = new ArrayList<>();
    /**
     * Backs the adapter. It is cleared and refilled in place, never reassigned, and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<OSFile> mFileList = new ArrayList<>();
    /**
     * Maps a directory path with a trailing slash, or null for the root entry view, to the row
     * last clicked there. popClickPosition removes an entry when it reads it.
     */
    private HashMap<String, Integer> mClickMap = new HashMap<>();

    private FilesAdapter mAdapter;
    protected UserInfo userInfo;
    /**
     * Null means the list shows only the root entry; otherwise it is the directory being listed.
     */
    private String curPath = null;
    /**
     * curIndex indexes mRootList. rootDirName is a string resource id, not a name.
     */
    private int curIndex, rootDirName;
    private String rootPath = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_files, container, false);
        userInfo = SessionManager.getUserInfo();

        initViews(view);
        initRootDir();
        // The steps run in this order because gotoRootDir needs all of them. initViews creates
        // mAdapter, initRootDir fills mRootList, and initRootPath sets curIndex, rootPath and
        // rootDirName, which getCurFileUrl reads during initCurFileInfo.
        initRootPath(2);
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

    private void initViews(View contentView) {
        mCurActivity = (MainActivity) getActivity();
        if (mCurActivity == null) return;

        mCurFileInfoLayout = mCurActivity.$(contentView, R.id.nav_right_content);
        mCurFileSpaceLayout = mCurActivity.$(contentView, R.id.nav_right_space);
        mCurFileFolderNumberLayout = mCurActivity.$(contentView, R.id.nav_right_directory);
        mCurFileNumberLayout = mCurActivity.$(contentView, R.id.nav_right_files);

        mCurFilePlaceTop = mCurActivity.$(contentView, R.id.text_left_place);
        mCurFileName = mCurActivity.$(contentView, R.id.text_right_name);
        mCurFileTime = mCurActivity.$(contentView, R.id.text_right_time);
        mCurFileSpace = mCurActivity.$(contentView, R.id.text_right_space);
        mCurFilePlace = mCurActivity.$(contentView, R.id.text_right_place);
        mCurFileFolderNumber = mCurActivity.$(contentView, R.id.text_right_directory_number);
        mCurFileNumber = mCurActivity.$(contentView, R.id.text_right_files_number);


        focusKeepRecyclerView = mCurActivity.$(contentView, R.id.recycler_view);
        focusKeepRecyclerView.addItemDecoration(new DividerItemDecoration(mCurActivity, DividerItemDecoration.VERTICAL));
        focusKeepRecyclerView.addItemDecoration(new SpacesItemDecoration(Utils.dip2Px(5)));

        LinearLayoutManager lm = new LinearLayoutManager(mCurActivity);
        focusKeepRecyclerView.setLayoutManager(lm);
        // Focus may leave the list sideways to other panes, but not above or below it.
        focusKeepRecyclerView.setCanFocusOutHorizontal(true);
        focusKeepRecyclerView.setCanFocusOutVertical(false);

        mAdapter = new FilesAdapter(userInfo, mFileList);
        mAdapter.openLoadAnimation(BaseQuickAdapter.ALPHAIN);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Gives the stored key the trailing-slash form, so "public/photos" becomes
                // "public/photos/". A null curPath stays null and is the key for the root entry
                // view.
                if (curPath != null && !curPath.endsWith("/")) {
                    curPath += "/";
                }
                // Saved before openFile, because opening a directory replaces curPath.
                mClickMap.put(curPath, position);
                OSFile file = mAdapter.getItem(position);
                openFile(file, position);
            }
        });

        emptyView = getLayoutInflater().inflate(R.layout.layout_content_empty, (ViewGroup) focusKeepRecyclerView.getParent(), false);
        mContentTxt = mCurActivity.$(emptyView, R.id.txt_content);
        mContentTxt.setText(R.string.dir_is_empty);
        mAdapter.setEmptyView(emptyView);
        mAdapter.setOnFocusListener(new FilesAdapter.OnFocusListener() {
            @Override
            public void onFocus(int position) {
                OSFile file = mFileList.get(position + 1);
                initCurFileInfo(file);
            }
        });
        focusKeepRecyclerView.setAdapter(mAdapter);
    }

    public boolean onBackPressed() {
        // Returning false at the root entry view leaves the back key to the caller.
        if (curPath == null) {
            return false;
        }
        if (curPath.equals("public/")) {
            // curPath is cleared first, so gotoRootDir pops the row saved for the root entry view.
            curPath = null;
            gotoRootDir(true);
        } else {
            // Moves up one directory and reloads with gotoLastDir true, so the row clicked there
            // is selected again once the listing arrives.
            curPath = FileUtils.getDirectory(curPath);
            getFileList(0, curPath, true);
        }
        return true;
    }

    private void initRootDir() {
        long currentTime = System.currentTimeMillis();

        // Clearing first keeps a repeated call from adding the four entries twice.
        mRootList.clear();

        // Each root is a directory entry stamped with the current time, and its display name comes
        // from a string resource.
        OSFile privateFile = new OSFile();
        privateFile.setName(getString(R.string.root_name_private));
        privateFile.setPath("/");
        privateFile.setType("dir");
        privateFile.setCttime(currentTime);
        mRootList.add(privateFile);

        OSFile ariaFile = new OSFile();
        ariaFile.setName(getString(R.string.root_name_aria));
        ariaFile.setPath("/sata/download/complete/");
        ariaFile.setType("dir");
        ariaFile.setCttime(currentTime);
        mRootList.add(ariaFile);

        OSFile publicFile = new OSFile();
        publicFile.setName(getString(R.string.root_name_public));
        publicFile.setPath("public/");
        publicFile.setType("dir");
        publicFile.setCttime(currentTime);
        mRootList.add(publicFile);

        OSFile usbFile = new OSFile();
        usbFile.setName(getString(R.string.root_name_usb));
        usbFile.setPath("/sata/usbdisk/");
        usbFile.setType("dir");
        usbFile.setCttime(currentTime);
        mRootList.add(usbFile);
    }

    private void gotoRootDir(Boolean fromBack) {
        mFileList.clear();
        // At the root entry view the list holds exactly one row, the root picked by curIndex.
        mFileList.add(mRootList.get(curIndex));

        initCurFileInfo(mRootList.get(curIndex));
        mAdapter.notifyDataSetChanged();
        if (fromBack) {
            // Coming back, this restores the selection saved for the root entry view, or 0 if
            // none was saved.
            int position = popClickPosition();
            mAdapter.select(position);
        } else {
            // On first show no row is selected.
            mAdapter.select(-1);
        }
    }

    public void initRootPath(int index) {
        curIndex = index;
        // An index outside 0 to 3 changes only curIndex and leaves rootPath, rootDirName and
        // curPath as they were.
        switch (index){
            case 0:
                rootPath = "/";
                // rootDirName holds a string resource id. getCurFileUrl shows that string in place
                // of rootPath.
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

    private void initCurFileInfo(OSFile file) {
        // Images and videos load their thumbnail and fall back to a type icon if loading fails;
        // any other entry shows its large icon.
        if (file.isImage()) {
            Glide.with(mCurActivity).load(file.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_pic))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else if (file.isVideo()) {
            Glide.with(mCurActivity).load(file.thumbnail(userInfo))
                    .apply(new RequestOptions().centerCrop().error(R.drawable.icon_video))
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        } else {
            Glide.with(mCurActivity).load(file.iconBig()).apply(new RequestOptions().centerCrop())
                    .into((ImageView) mCurActivity.$(view, R.id.iv_right_image));
        }
        // Directories hide the size row. Files show it. Both branches hide the folder and file
        // count rows.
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
        if (file.getFmtTime().equals("1970-01-01 08:00:00")) {
            mCurFileTime.setText("未知时间");
        } else {
            mCurFileTime.setText(file.getFmtTime());
        }
        mCurFileSpace.setText(Utils.formatSize(file.getSize()));

        // Shows the path with the root prefix replaced by the root's display name, so with
        // rootPath "public/", "public/a/b.jpg" becomes that name followed by "a/b.jpg".
        mCurFilePlace.setText(getCurFileUrl(file.getPath()));
        mCurFilePlaceTop.setText(getCurFileUrl(file.getPath()));
        mCurFileFolderNumber.setText("未知文件夹数");
        mCurFileNumber.setText("未知文件数");

    }

    // Removes and returns the saved click position for the current path, or 0 if none was saved.
    public int popClickPosition() {
        // Stays 0 when no entry matches, so a caller then selects the first row.
        int pos = 0;
        for (Iterator<Map.Entry<String, Integer>> it = mClickMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> item = it.next();

            String path = item.getKey();
            int position = item.getValue();

            // A null curPath is matched against a null key separately, because equals cannot be
            // called on null.
            if (curPath == null) {
                if (path == null) {
                    it.remove();
                    pos = position;
                    break;
                }
            } else {
                if (path != null && path.equals(curPath)) {
                    it.remove();
                    pos = position;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * position is -1 for no selection, otherwise the first row is selected. With gotoLastDir true,
     * the row saved for path is restored after the load.
     */
    private void getFileList(final int position, final String path, final boolean gotoLastDir) {
        ListDirAPI listDirAPI = new ListDirAPI(userInfo);
        listDirAPI.listener(new ListDirAPI.OnListDBListener() {
            @Override
            public void onSuccess(APIInfo info, ArrayList<OSFile> files) {
                // An answer that comes after the fragment has left its activity changes nothing.
                if (!isAdded()) return;
                // The old listing is dropped before the new one is checked, so an empty answer
                // leaves an empty list under the empty view.
                mFileList.clear();
                if (!EmptyUtils.isEmpty(files)) {
                    mFileList.addAll(files);

                    mCurFilePlaceTop.setVisibility(View.VISIBLE);
                    mCurFileInfoLayout.setVisibility(View.VISIBLE);

                    if (position == -1) {
                        mAdapter.select(-1);
                    } else {
                        mAdapter.select(0);
                    }
                    // The top place label and the panel start on the first entry. The gotoLastDir
                    // branch may move both to the restored row.
                    String url = getCurFileUrl(mFileList.get(0).getPath());
                    mCurFilePlaceTop.setText(url);

                    OSFile file = mFileList.get(0);
                    initCurFileInfo(file);

                } else {
                    mContentTxt.setText(R.string.dir_is_empty);
                    mAdapter.setEmptyView(emptyView);
                }

                if (gotoLastDir) {
                    int position = popClickPosition();
                    if (position >= 0 && !mFileList.isEmpty()) {
                        // A saved row past the end of the new listing is clamped to the last row:
                        // saved 7 with 5 entries gives 4.
                        if (position >= mFileList.size()) {
                            position = mFileList.size() - 1;
                        }
                        focusKeepRecyclerView.scrollToPosition(position);
                        mAdapter.select(position);

                        OSFile file = mFileList.get(position);
                        initCurFileInfo(file);

                        String url = getCurFileUrl(mFileList.get(position).getPath());
                        mCurFilePlaceTop.setText(url);

                    }

                    Log.d(TAG, "Scroll to last: " + position + " --> " + path);
                }

                // Runs on every successful answer, after all changes to mFileList, so the list
                // redraws once with its final contents.
                mAdapter.notifyDataSetChanged();
            }

            // On failure the list and panel keep what they showed before.
            @Override
            public void onFailure(APIInfo info, int code, String msg) {
            }

            @Override
            public void onStart(APIInfo info) {
            }
        }).list(path, "name_asc");
    }

    private String getCurFileUrl(String filePath) {
        // replaceFirst reads rootPath as a regular expression and replaces only its first match.
        // The four root paths hold only letters and slashes, so they match literally.
        return filePath.replaceFirst(this.rootPath, getString(rootDirName));
    }

    private void openFile(OSFile file, int position) {
        // Opening a directory changes curPath before the listing arrives, and the saved click row
        // is passed as the initial selection hint.
        if (file.isDirectory()) {
            this.curPath = file.getPath();
            getFileList(position, curPath, false);
        } else if (file.isImage()) {
            ArrayList<OSFile> files = new ArrayList<>();
            int index = 0;

            // Builds a playlist of only the image entries and turns the clicked row's position
            // into its index within that playlist. For rows [dir, img, txt, img], a click on row 3
            // gives playlist [row 1, row 3] with index 1.
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile imageFile = mFileList.get(i);

                if (imageFile.isImage()) {
                    if (position == i) {
                        index = files.size();
                    }
                    files.add(imageFile);
                }
            }

            FileUtils.openOneOSPicture(mCurActivity, index, files);
        } else if (file.isAudio()) {
            ArrayList<OSFile> files = new ArrayList<>();
            int index = 0;

            // Same mapping as for images, but over audio entries, so the player starts on the
            // clicked track.
            for (int i = 0; i < mFileList.size(); i++) {
                OSFile audioFile = mFileList.get(i);
                if (audioFile.isAudio()) {
                    if (position == i) {
                        index = files.size();
                    }
                    files.add(audioFile);
                }
            }

            FileUtils.openOneOSMusic(mCurActivity, index, files);
        } else {
            // Any entry that is not a directory, image or audio file is opened with the session's
            // user info.
            FileUtils.openOSFile(mCurActivity, userInfo, file);
        }
    }
}
