/*
 * Shows the main TV screen, where a left nav bar picks one of four file pages and a top tab row
 * picks a category (all, images, videos, audio) inside the first page. Both controls swap
 * fragments in one shared content container. mCurTabIndex, mCurPageIndex and mCurNavFragment hold
 * the current tab, page and visible fragment, and back handling and focus hand-off read all three.
 * A background thread posts a message once a second so the handler redraws the Wi-Fi icon on the
 * main thread. A TimerUtils listener updates the clock, and key-down bursts are thinned out before
 * dispatch.
 */
package com.alvoza.tv.example.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.R;
import com.alvoza.tv.example.adapter.NavBarAdapter;
import com.alvoza.tv.example.api.APIInfo;
import com.alvoza.tv.example.api.GetServerUserInfoAPI;
import com.alvoza.tv.example.constant.Constants;
import com.alvoza.tv.example.model.NavBarSection;
import com.alvoza.tv.example.model.TokenManage;
import com.alvoza.tv.example.service.OneSpaceService;
import com.alvoza.tv.example.ui.fragments.OfflineFilesFragment;
import com.alvoza.tv.example.ui.fragments.PrivateAllFilesFragment;
import com.alvoza.tv.example.ui.fragments.PrivateAudiosFragment;
import com.alvoza.tv.example.ui.fragments.PrivateImagesFragment;
import com.alvoza.tv.example.ui.fragments.PrivateVideosFragment;
import com.alvoza.tv.example.ui.fragments.PublicFilesFragment;
import com.alvoza.tv.example.ui.fragments.UsbFilesFragment;
import com.alvoza.tv.example.utils.EmptyUtils;
import com.alvoza.tv.example.utils.TimerUtils;
import com.alvoza.tv.example.utils.ToastHelper;
import com.alvoza.tv.example.utils.Utils;
import com.alvoza.tv.example.widget.UpgradePopupView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.owen.tab.TvTabLayout;
import com.owen.tvrecyclerview.widget.SimpleOnItemListener;
import com.owen.tvrecyclerview.widget.TvRecyclerView;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    /**
     * Message code that UIThread sends and the handler matches to run checkWifiState.
     */
    private static final int MSG_REFRESH_UI = 10;
    /**
     * Shared timer instance: started in onStart, with the clock listener attached in onResume and
     * removed in onPause.
     */
    private TimerUtils timer = TimerUtils.getInstance();

    private TvTabLayout mTabLayout;
    /**
     * Tab order matters: a tab's position indexes classifyFragmentsTag and, for positions 1 to 3,
     * mFragmentList at position + 3.
     */
    private final String[] tabNames = { "全部", "图片", "视频", "音乐" };
    private TvRecyclerView mMenuRecyclerView;
    private RoundedImageView mAvatarView;
    private LinearLayout mPersonalLayout;
    private TextView mDateTxt;
    private TextView mTimeTxt;
    private TextView mWeekdayTxt;
    private ImageView mWifiIv;
    public WifiManager mWifiManager;
    public WifiInfo mWifiInfo;
    /**
     * Filled by initDatas and indexed by nav bar position; the nav callbacks read icons from it by
     * position or by mCurPageIndex.
     */
    private ArrayList<NavBarSection> mNavBarList = new ArrayList<>();
    /**
     * Fixed order set in initDatas: 0 all files, 1 offline, 2 public, 3 USB (the nav pages), then
     * 4 images, 5 videos, 6 audios. Tab t > 0 maps to index t + 3, so tab 2 (videos) maps to index
     * 5.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Fragment last placed in the content container; switchFragment hides it before showing the
     * next one, and it is cast to a concrete class in onClickNavBarListener and onBackPressed.
     */
    private Fragment mCurNavFragment;

    private int mCurTabIndex;        //用于切换 Fragment
    private int mCurPageIndex;      //用于判断 NavBar 索引值
    /**
     * Class names indexed by tab position, used by Fragment.instantiate when tab selection finds
     * no fragment under the position tag.
     */
    private final String[] classifyFragmentsTag =
            { PrivateAllFilesFragment.class.getName(),
                    PrivateImagesFragment.class.getName(),
                    PrivateVideosFragment.class.getName(),
                    PrivateAudiosFragment.class.getName(),
            };

    private final String[] navBarFragmentsTag =
            { PrivateAllFilesFragment.class.getName(),
                    OfflineFilesFragment.class.getName(),
                    PublicFilesFragment.class.getName(),
                    UsbFilesFragment.class.getName(),
            };

    public boolean isFirst = true;
    /**
     * Key-repeat filter state for dispatchKeyEvent: accumulated short gaps, latest gap, and time
     * of the previous key-down, all in elapsed-realtime milliseconds.
     */
    private long mTimeSpace;
    private long mTimeDelay;
    private long mTimeLast;
    private UIThread mThread = null;

    /**
     * Filled by getUserInfo; passed to PersonalActivity on click and reused by the avatar focus
     * listener, so they stay null until the first successful fetch.
     */
    String nickName;
    String avatarUrl;

    /**
     * Created during field initialisation on the main thread, so the no-argument Handler binds to
     * the main looper and checkWifiState runs on the UI thread even though UIThread sends the
     * messages.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    checkWifiState();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * initView must run before setListener, because the listeners attach to views it looks up. The
     * refresh thread starts before the service is told about the login.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        setListener();
        startRefreshUIThread();
        initPlayer();
        // Signed in: keeps the cloud token fresh from now on.
        TokenManage.getInstance().refreshing();
        // The upgrade check is deferred one second after creation rather than run during layout.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                initUpgrade();
            }
        }, 1000);

    }

    @Override
    protected void onStart() {
        super.onStart();
        timer.start();
    }

    /**
     * Tells the application's service that a user has logged in; if the service is not available
     * yet, nothing happens.
     */
    private void initPlayer() {
        OneSpaceService mOneSpaceService = AppApplication.getService();
        Log.d(TAG, "initPlayer: mOneSpaceService" + mOneSpaceService);
        if(mOneSpaceService != null) {
            mOneSpaceService.notifyUserLogin();
        }
    }
    /**
     * Starts an upgrade check, then reads the result one second later; the popup is shown only if
     * an upgrade info object is present by then.
     */
    private void initUpgrade() {
        Log.d(TAG, "======================检测app是否需要升级======================");
        Beta.checkUpgrade(false, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
                Log.d(TAG, "run: upgradeinfo" + upgradeInfo);
                if (upgradeInfo == null) {
                    Log.d(TAG, "initUpgrade: 无升级信息");
                } else {
                    new UpgradePopupView(MainActivity.this);
                }
            }
        }, 1000);

    }

    /**
     * The user info is fetched again on every resume, so the nickname and avatar are refreshed
     * after returning from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        timer.setOnTimerChangedListener(listener);
        getUserInfo();
        resumeRefreshUIThread();
    }

    /**
     * Detaching the clock listener and pausing the thread stops background UI updates while the
     * screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        timer.removeOnTimerChangedListener(listener);
        pauseRefreshUIThread();
    }

    /**
     * Stopping the thread here ends its loop; without it the thread would keep posting to a
     * handler of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    /* 为防止按键连击，故重写此方法 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is filtered. A press is dropped while both the gap since the last press
        // and the sum of recent dropped gaps stay at or below 80 ms. For presses 30 ms apart, the
        // first passes, the next three are dropped (sums 30, 60, 90), and the fifth passes because
        // the sum 90 exceeds 80 and resets to zero.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long now = SystemClock.elapsedRealtime();
            mTimeDelay = now - mTimeLast;
            mTimeLast = now;
            if (mTimeSpace > 80 || mTimeDelay > 80) {
                mTimeSpace = 0;
            } else {
                mTimeSpace += mTimeDelay;
                return true;
            }
        }
        // Key-up events and key-downs that passed the filter reach the normal dispatch.
        Log.d("dispatchKeyEvent", "dispatchKeyEvent(), action=" + event.getAction() + " keycode=" + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    /**
     * mTabLayout is looked up before initDatas, which adds tabs to it, and initDatas fills
     * mNavBarList before the adapter is built from it. The default avatar is drawn circle-cropped
     * until user info arrives.
     */
    private void initView() {
        mAvatarView = $(R.id.iv_avatar);
        Glide.with(this).load(R.drawable.icon_avatar_default).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
        mDateTxt = $(R.id.tv_timer_date);
        mTimeTxt = $(R.id.tv_timer_time);
        mWeekdayTxt = $(R.id.tv_timer_week);
        mWifiIv = $(R.id.iv_wifi);
        mTabLayout = $(R.id.tab_layout);
        // Pressing left from the tab row moves focus to the nav bar.
        mTabLayout.setNextFocusLeftId(R.id.nav_bar_left);
        initDatas();
        mMenuRecyclerView = $(R.id.nav_bar_left);
        mMenuRecyclerView.setSpacingWithMargins(20, 0);
        NavBarAdapter adapter = new NavBarAdapter(this, mNavBarList);
        mMenuRecyclerView.setAdapter(adapter);
        mPersonalLayout = $(R.id.layout_nav_top_personal);
        // Opens the personal screen with whatever nickname and avatar URL have been fetched so
        // far.
        mPersonalLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, PersonalActivity.class);
            intent.putExtra("nickname", nickName);
            intent.putExtra("avatar", avatarUrl);
            startActivity(intent);
        });
        // Focus only changes the avatar border (red when focused, transparent otherwise); the
        // image is reloaded from avatarUrl, or from the default picture when no URL is known.
        mPersonalLayout.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (!EmptyUtils.isEmpty(avatarUrl)) {
                    mAvatarView.setBorderColor(getResources().getColor(R.color.red));
                    Glide.with(this).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                } else {
                    mAvatarView.setBorderColor(getResources().getColor(R.color.red));
                    Glide.with(this).load(R.mipmap.pic_person_big).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                }

            } else {
                if (!EmptyUtils.isEmpty(avatarUrl)) {
                    mAvatarView.setBorderColor(getResources().getColor(R.color.transparent));
                    Glide.with(this).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                } else {
                    mAvatarView.setBorderColor(getResources().getColor(R.color.transparent));
                    Glide.with(this).load(R.mipmap.pic_person_big).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                }

            }
        });

    }

    /**
     * The tab listener is registered before the tabs are added, so any selection raised while
     * adding them reaches TabSelectedListener.
     */
    private void initDatas() {
        mTabLayout.addOnTabSelectedListener(new TabSelectedListener());
        for (String name : tabNames) {
            mTabLayout.addTab(mTabLayout.newTab().setText(name));
        }

        // The three Constants arrays are read in parallel, so both icon arrays must be at least as
        // long as TITLE_NAV_BAR.
        for (int i = 0; i < Constants.TITLE_NAV_BAR.length; i++) {
            NavBarSection navBarSection = new NavBarSection();
            navBarSection.setTitle(Constants.TITLE_NAV_BAR[i]);
            navBarSection.setIconNormal(Constants.ICON_NAV_BAR_NORMAL[i]);
            navBarSection.setIconSelected(Constants.ICON_NAV_BAR_SELECTED[i]);
            mNavBarList.add(navBarSection);
        }

        // Cleared first so the index layout described on mFragmentList holds even if this runs
        // again.
        mFragmentList.clear();
        PrivateAllFilesFragment privateAllFragment = new PrivateAllFilesFragment();
        mFragmentList.add(privateAllFragment);
        OfflineFilesFragment offlineFilesFragment = new OfflineFilesFragment();
        mFragmentList.add(offlineFilesFragment);
        PublicFilesFragment publicFilesFragment = new PublicFilesFragment();
        mFragmentList.add(publicFilesFragment);
        UsbFilesFragment usbFilesFragment = new UsbFilesFragment();
        mFragmentList.add(usbFilesFragment);

        PrivateImagesFragment imagesFragment = new PrivateImagesFragment();
        mFragmentList.add(imagesFragment);
        PrivateVideosFragment videosFragment = new PrivateVideosFragment();
        mFragmentList.add(videosFragment);
        PrivateAudiosFragment audiosFragment = new PrivateAudiosFragment();
        mFragmentList.add(audiosFragment);
    }

    /**
     * Maps a tab to a page index: tab 0 stays 0 and tabs 1 to 3 become 4 to 6, matching
     * mFragmentList (tab 3 gives 6, audios). The personal block is focusable only on tab 3. The
     * fragment is looked up under the position text, for example "2", and built from
     * classifyFragmentsTag when none is found.
     */
    private class TabSelectedListener implements TvTabLayout.OnTabSelectedListener {
        @Override
        public void onTabSelected(TvTabLayout.Tab tab) {
            int pos = tab.getPosition();
            mCurTabIndex = pos;
            if(pos == 1 || pos == 2 || pos == 3) {
                mCurPageIndex = pos + 3;
            } else {
                mCurPageIndex = pos;
            }
            if(pos != 3) {
                mPersonalLayout.setFocusable(false);
            } else {
                mPersonalLayout.setFocusable(true);
            }
            mCurNavFragment = getSupportFragmentManager().findFragmentByTag(pos + "");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (mCurNavFragment == null) {
                mCurNavFragment = Fragment.instantiate(MainActivity.this, classifyFragmentsTag[pos]);
            }
            transaction.replace(R.id.content, mCurNavFragment);
            // Clearing the flag makes onNavBarSelected(0) leave this tab's fragment in place until
            // nav item 1 has been visited again.
            navBarChangeIn = false;
            transaction.commit();
        }

        @Override
        public void onTabUnselected(TvTabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TvTabLayout.Tab tab) {

        }
    }

    /**
     * A new thread is created only when none exists or the previous one has finished, so repeated
     * calls do not start a second poller.
     */
    private void startRefreshUIThread() {
        if(mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if(mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if(mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if(mThread != null) {
            mThread.stopThread();
            // Dropping the reference lets a later startRefreshUIThread create a fresh thread.
            mThread = null;
        }
    }

    /**
     * Set when focus leaves the nav bar through the up or right border, or through a click. While
     * set, onItemPreSelected leaves the departing item's style alone, and the next onItemSelected
     * clears it.
     */
    private boolean isBorderTag = false;

    @SuppressLint("NewApi")
    private void setListener() {
        mMenuRecyclerView.setOnItemListener(new SimpleOnItemListener() {
            @Override
            public void onItemPreSelected(TvRecyclerView parent, View itemView, int position) {
                Log.d(TAG, "Remember onItemPreSelected: " + position + " --> ");
                if (!isBorderTag) {
                    itemView.setBackground(getResources().getDrawable(R.drawable.bg_left_nav_radius));
                    ((ImageView) itemView.findViewById(R.id.iv_nav_bar))
                            .setImageResource(mNavBarList.get(position).getIconNormal());
                    ((TextView) itemView.findViewById(R.id.tv_nav_bar))
                            .setTextColor(getResources().getColor(R.color.white_30));
                }
            }

            @Override
            public void onItemSelected(TvRecyclerView parent, View itemView, int position) {
                isBorderTag = false;
                if (position > 0) {
                    mTabLayout.setVisibility(View.INVISIBLE);
                } else {
                    mTabLayout.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "Remember onItemSelected: " + position + " --> ");
                itemView.setBackground(getResources().getDrawable(R.drawable.bg_left_nav_selected_radius));
                ((ImageView) itemView.findViewById(R.id.iv_nav_bar))
                        .setImageResource(mNavBarList.get(position).getIconSelected());
                ((TextView) itemView.findViewById(R.id.tv_nav_bar))
                        .setTextColor(getResources().getColor(R.color.white_90));
                transFragmentByIndex(position);
            }

            @Override
            public void onItemClick(TvRecyclerView parent, View itemView, int position) {
                Log.d(TAG, "Remember onItemClick: " + position + " --> ");
                itemView.setBackground(getResources().getDrawable(R.drawable.bg_left_nav_radius));
                ((ImageView) itemView.findViewById(R.id.iv_nav_bar))
                        .setImageResource(mNavBarList.get(mCurPageIndex).getIconSelected());
                ((TextView) itemView.findViewById(R.id.tv_nav_bar))
                        .setTextColor(getResources().getColor(R.color.white_90));
                onClickNavBarListener(mCurPageIndex);
            }
        });

        // Up moves focus to the tab row and right hands focus into the page fragment; both return
        // true to consume the key. Left and down return false, so default focus search handles
        // them.
        mMenuRecyclerView.setOnInBorderKeyEventListener((direction, view) -> {
            switch (direction) {
                case View.FOCUS_UP:
                    isBorderTag = true;
                    view.setBackground(getResources().getDrawable(R.drawable.bg_left_nav_radius));
                    ((ImageView) view.findViewById(R.id.iv_nav_bar))
                            .setImageResource(mNavBarList.get(mCurPageIndex).getIconSelected());
                    ((TextView) view.findViewById(R.id.tv_nav_bar))
                            .setTextColor(getResources().getColor(R.color.white_90));
                    mTabLayout.setFocusable(true);
                    mTabLayout.requestFocus();
                    return true;
                case View.FOCUS_LEFT:
                    return false;
                case View.FOCUS_RIGHT:
                    isBorderTag = true;
                    Log.d(TAG, "setListener:FOCUS_RIGHT" + mCurPageIndex);
                    view.setBackground(getResources().getDrawable(R.drawable.bg_left_nav_radius));
                    ((ImageView) view.findViewById(R.id.iv_nav_bar))
                            .setImageResource(mNavBarList.get(mCurPageIndex).getIconSelected());
                    ((TextView) view.findViewById(R.id.tv_nav_bar))
                            .setTextColor(getResources().getColor(R.color.white_90));
                    onClickNavBarListener(mCurPageIndex);
                    return true;
                case View.FOCUS_DOWN:
                    return false;
            }
            return false;
        });
    }

    /**
     * The nav position overwrites mCurPageIndex, so values 4 to 6 set by tab selection last only
     * until the nav selection changes. A failed switch is logged and swallowed instead of crashing
     * the screen.
     */
    public void transFragmentByIndex(int index) {
        mPersonalLayout.setFocusable(true);
        mCurPageIndex = index;
        try {
            onNavBarSelected(index);
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    /**
     * Index 0 re-shows the current tab's fragment from mFragmentList (tab 0 gives index 0, tab t
     * gives t + 3), but only when navBarChangeIn is set. Only index 1 sets the flag. For example,
     * with tab 2 active, moving to nav 1 and back to 0 shows list entry 5, the videos fragment.
     * Indexes 2 and 3 always switch directly.
     */
    public void onNavBarSelected(int index) {
        if(index == 0) {
            if (mCurTabIndex == 0) {
                if(navBarChangeIn) {
                    switchFragment(mFragmentList.get(mCurTabIndex)).commit();
                }

            } else if (mCurTabIndex == 1) {
                if(navBarChangeIn) {
                    switchFragment(mFragmentList.get(mCurTabIndex + 3)).commit();
                }
            } else if (mCurTabIndex == 2) {
                if(navBarChangeIn) {
                    switchFragment(mFragmentList.get(mCurTabIndex + 3)).commit();
                }
            } else if (mCurTabIndex == 3) {
                if (navBarChangeIn) {
                    switchFragment(mFragmentList.get(mCurTabIndex + 3)).commit();
                }

            }
        } else if(index == 1) {
            navBarChangeIn = true;
            switchFragment(mFragmentList.get(index)).commit();
        } else if(index == 2) {
            switchFragment(mFragmentList.get(index)).commit();
        } else if(index == 3) {
            switchFragment(mFragmentList.get(index)).commit();
        }
    }

    /**
     * Set when nav item 1 is shown and cleared on tab selection; gates the fragment switch for nav
     * item 0.
     */
    private boolean navBarChangeIn = false;
    /**
     * The first time a fragment is used it is added under its class name while the current one is
     * hidden; after that the current one is hidden and the target shown, so fragment state
     * survives switches. mCurNavFragment is updated before the caller commits the returned
     * transaction.
     */
    private FragmentTransaction switchFragment(Fragment fragment){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(!fragment.isAdded()){
            if(mCurNavFragment != null){
                transaction.hide(mCurNavFragment);
            }
            transaction.add(R.id.content, fragment, fragment.getClass().getName());
        }else {
            transaction.hide(mCurNavFragment).show(fragment);
        }
        mCurNavFragment = fragment;
        return transaction;
    }

    /**
     * Moves focus into the visible page by calling onChangeFocus on mCurNavFragment cast to the
     * class expected for the index and tab. The visible fragment must match that class, or the
     * cast throws ClassCastException.
     */
    public void onClickNavBarListener(int index) {
        isBorderTag = true;
        if(index == 0) {
            if (mCurTabIndex == 0) {
                ((PrivateAllFilesFragment) mCurNavFragment).onChangeFocus();
            } else if(mCurTabIndex == 1) {
                ((PrivateImagesFragment) mCurNavFragment).onChangeFocus();
            } else if(mCurTabIndex == 2) {
                ((PrivateVideosFragment) mCurNavFragment).onChangeFocus();
            } else if(mCurTabIndex == 3) {
                ((PrivateAudiosFragment) mCurNavFragment).onChangeFocus();
            }
        } else if(index == 1) {
            ((OfflineFilesFragment) mCurNavFragment).onChangeFocus();
        } else if(index == 2) {
            ((PublicFilesFragment) mCurNavFragment).onChangeFocus();
        } else if(index == 3) {
            ((UsbFilesFragment) mCurNavFragment).onChangeFocus();
        }
    }

    /**
     * The visible fragment gets the back press first, for the first tab and pages 1 to 3, and a
     * true result ends handling. Otherwise focus returns to the matching tab or nav item.
     */
    @Override
    public void onBackPressed() {
        if (mCurNavFragment != null) {
            if(mCurPageIndex == 0) {
                if (mCurTabIndex == 0) {
                    if(((PrivateAllFilesFragment) mCurNavFragment).onBackPressed()) {
                        return;
                    }

                    mTabLayout.setFocusable(true);
                    mTabLayout.requestFocus();
                    mTabLayout.getTabAt(0).select();
                } else if(mCurTabIndex == 1) {
                    mTabLayout.setFocusable(true);
                    mTabLayout.requestFocus();
                    mTabLayout.getTabAt(1).select();
                } else if(mCurTabIndex == 2) {
                    mTabLayout.setFocusable(true);
                    mTabLayout.requestFocus();
                    mTabLayout.getTabAt(2).select();
                } else if(mCurTabIndex == 3) {
                    mTabLayout.setFocusable(true);
                    mTabLayout.requestFocus();
                    mTabLayout.getTabAt(3).select();
                }

            } else if(mCurPageIndex == 1) {
                if(((OfflineFilesFragment) mCurNavFragment).onBackPressed() ) {
                    return;
                }
                requestFocusByPos(1);
            } else if(mCurPageIndex == 2) {
                if(((PublicFilesFragment) mCurNavFragment).onBackPressed()) {
                    return;
                }

                requestFocusByPos(2);
            } else if(mCurPageIndex == 3) {
                if(((UsbFilesFragment) mCurNavFragment).onBackPressed()) {
                    return;
                }

                requestFocusByPos(3);
            } else if(mCurPageIndex == 4) {
                mTabLayout.setFocusable(true);
                mTabLayout.requestFocus();
                mTabLayout.getTabAt(1).select();
            } else if(mCurPageIndex == 5) {
                mTabLayout.setFocusable(true);
                mTabLayout.requestFocus();
                mTabLayout.getTabAt(2).select();
            } else if(mCurPageIndex == 6) {
                mTabLayout.setFocusable(true);
                mTabLayout.requestFocus();
                mTabLayout.getTabAt(3).select();
            }
        } else {
            Log.e(TAG, "############ Not NULL ##########");
        }

        // Two presses within 1500 ms leave the screen. Presses at 0 and 1000 ms exit, while
        // presses at 0 and 2000 ms show the toast twice. Each toast press also stops music
        // playback.
        if (System.currentTimeMillis() - mExitTime > 1500) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
            OneSpaceService mOneSpaceService = AppApplication.getService();
            Log.d(TAG, "initPlayer: mOneSpaceService" + mOneSpaceService);
            if(mOneSpaceService != null) {
                mOneSpaceService.stopMusicPlayer();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * getChildAt counts attached child views, not adapter positions, and returns null when no
     * child exists at that index.
     */
    public void requestFocusByPos(int pos) {
        mMenuRecyclerView.getChildAt(pos).requestFocus();
    }

    /**
     * On success the nickname falls back to userInfo.getName() when the server sends none.
     * avatarUrl is updated only when an avatar is returned, so an earlier value stays otherwise.
     */
    private void getUserInfo() {

        new GetServerUserInfoAPI(userInfo).listener(new GetServerUserInfoAPI.OnUserInfoListener() {
            @Override
            public void onSuccess(APIInfo responseInfo, String nickname, String avatar) {
                if(!EmptyUtils.isEmpty(nickname)) {
                    MainActivity.this.nickName = nickname;
                }else {
                    MainActivity.this.nickName = userInfo.getName();
                }

                if (!EmptyUtils.isEmpty(avatar)) {
                    try {
                        // A fit-centered load with placeholder and error images is started first;
                        // the circle-cropped load of the same URL below targets the same view and
                        // replaces it.
                        String fullPhotoPath = Utils.getPhotoUrl(avatar);
                        RequestOptions options = new RequestOptions()
                                .placeholder(R.mipmap.pic_person_big)        //加载成功之前占位图
                                .error(R.mipmap.pic_person_big)        //加载错误之后的错误图
                                .fitCenter();        //指定图片缩放类型为fitCenter （等比例缩放图片，宽或者是高等于ImageView的宽或者是高。）
                        Glide.with(MainActivity.this).setDefaultRequestOptions(options).load(fullPhotoPath)
                                .listener(new RequestListener<Drawable>() {
                                    // Returning false from both callbacks lets Glide apply its
                                    // normal placeholder, error and result handling.
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                }).into(mAvatarView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    MainActivity.this.avatarUrl = Utils.getPhotoUrl(avatar);
                    Glide.with(MainActivity.this).load(avatarUrl).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                } else {
                    Glide.with(MainActivity.this).load(R.mipmap.pic_person_big).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mAvatarView);
                }

            }

            @Override
            public void onFailure(APIInfo responseInfo, int errorCode, String errorMessage) {
                // The toast text is the error code followed directly by the message.
                ToastHelper.showToast(errorCode  + errorMessage);
            }

            @Override
            public void onStart(APIInfo info) {

            }
        }).get();
    }

    /**
     * Loops until stopped: it waits while paused, then posts one refresh message and sleeps one
     * second. An interrupt during the sleep is caught and the loop re-checks stop.
     */
    public class UIThread extends Thread {
        private volatile boolean stop = false;
        private volatile boolean pause = false;

        public void run() {
            while (!stop) {
                if(pause){
                    try {
                        // Blocks until resumeThread notifies on this same object; pause is read
                        // again under it, so a resume just before wait() counts. An interrupt
                        // from stopThread also ends the wait; the loop then sees stop and exits.
                        synchronized (this) {
                            while (pause) wait();
                        }
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void resumeThread(){
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        /**
         * Sets the flag without notifying; the loop sees it on its next pass, so one more refresh
         * may still be posted.
         */
        void pauseThread(){
            pause = true;
        }

        /**
         * The interrupt wakes the thread from sleep or wait, so it stops without waiting out the
         * full second.
         */
        void stopThread(){
            stop = true;
            this.interrupt();
        }

    }

    /**
     * Time of the last back press that showed the exit toast, compared against a 1500 ms window.
     */
    private long mExitTime = 0;            //用于实现返回按键多次返回，退出到桌面

    /**
     * Writes zero-padded date and time, for example month 3 day 7 at 9:05 gives "03/07" and
     * "09:05". Week is used as an index into Constants.WEEK_DAY only when it is below 7.
     */
    private TimerUtils.OnTimerChangedListener listener = new TimerUtils.OnTimerChangedListener() {

        @SuppressLint("DefaultLocale")
        @Override
        public void onChanged(int month, int day, int hour, int minute, int week) {
            mDateTxt.setText(String.format("%02d/%02d", month, day));
            mTimeTxt.setText(String.format("%02d:%02d", hour, minute));
            if (week < 7) {
                mWeekdayTxt.setText(Constants.WEEK_DAY[week]);
            }
        }

    };

    /**
     * Re-reads the Wi-Fi manager and connection info on each tick, then picks an icon by RSSI
     * band. For example, -65 dBm falls in the -70 to -50 band and shows wifi_3. Readings that
     * match no band, such as exactly -50, leave the previous icon in place.
     */
    public void checkWifiState() {
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(mWifiManager != null) {
            mWifiInfo = mWifiManager.getConnectionInfo();
        }
        if (isWifiConnect()) {
            int rssi = mWifiInfo.getRssi();
            if (rssi > -50 && rssi < 0) {       //最强
                mWifiIv.setImageResource(R.drawable.wifi_4);
            } else if (rssi > -70 && rssi < -50) {//较强
                mWifiIv.setImageResource(R.drawable.wifi_3);
            } else if (rssi > -80 && rssi < -70) {//较弱
                mWifiIv.setImageResource(R.drawable.wifi_2);
            } else if (rssi > -100 && rssi < -80) {//微弱
                mWifiIv.setImageResource(R.drawable.wifi_1);
            }
        }else {
            mWifiIv.setImageResource(R.drawable.wifi_no);
        }
    }

    /**
     * Checkout WIFI connect state
     * @return true if WIFI is enabled and an IP address is assigned
     */
    public boolean isWifiConnect() {
        // A null connection info counts as IP 0, and IP 0 counts as not connected. mWifiManager
        // must already be set, as checkWifiState does before calling this.
        int ipAddress = mWifiInfo == null ? 0 : mWifiInfo.getIpAddress();
        if (mWifiManager.isWifiEnabled() && ipAddress != 0) {
            return true;
        } else {
            return false;
        }
    }
}
