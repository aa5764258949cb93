/*
 * Plays a song list through a bound service and shows its state on screen. The list and start
 * index come in a sticky EventBus event, which is delivered when onCreate registers, so
 * CenterLayoutAnimator can then read the current title. onResume binds the service. On connect the
 * activity sends its reply Messenger, then the list and start index. Buttons, the seek bar and the
 * popup list send command messages, and the service's replies come back through MyHandler, which
 * updates the disc rotation, icons, times, seek bar, list and position. The local MediaPlayer is
 * only reset and released here.
 */
package com.alvoza.tv.example.ui.audioplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.alvoza.tv.example.R;
import com.alvoza.tv.example.db.SharedPreferencesHelper;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.eventbus.EventFileMsg;
import com.alvoza.tv.example.model.music.MusicInfo;
import com.alvoza.tv.example.service.OneSpaceService;
import com.alvoza.tv.example.ui.BaseActivity;
import com.alvoza.tv.example.widget.MusicPopupView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioPlayerActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleTv, currentTv, totalTv;
    private ImageView discImage, styleImage, pauseImage;
    public SeekBar mSeekBar;

    private MediaPlayer mediaPlayer;
    /**
     * Both in milliseconds, set from the 131073 reply. currentTime is sent back to the service on
     * the next connect when it is not zero.
     */
    public int duration;
    public int currentTime;
    private int playMode = 0;            // 0代表列表循环，1代表单曲循环，2代表随机播放

    private ObjectAnimator objectAnimator = null;
    private MusicPopupView mPlayerListView;                  // 底部弹出的歌曲列表
    private ArrayList<MusicInfo> mMusicList = new ArrayList<>();   // 当前的歌曲列表
    private static final String TAG = AudioPlayerActivity.class.getName();
    public float mPercent;
    /**
     * Index into mMusicList. It is set by the event, the popup list and the 131076, 131077
     * replies, and it must be a valid index when CenterLayoutAnimator or onPause read the list.
     */
    private int mPlayPosition;
    private RelativeLayout mRootLayout;//根布局
    private TextView mTvSongName;//歌曲名字


    /***********eventbus*************/
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)//订阅 主线程
    public void Event(EventFileMsg events) {
        // Rebuilds mMusicList from the event's files. Each file becomes a MusicInfo holding only
        // its name and an open URL made with userInfo; the other fields stay blank, 0 or null, and
        // the song is not marked playing.
        mPlayPosition = events.getStartIndex();
        //将接收到的列表clone后赋值给当前的播放列表mOSFileList
        ArrayList<OSFile> mOSFileList = new ArrayList(events.getOSFileList());
        mMusicList.clear();
        for (OSFile os : mOSFileList) {
            String name = os.getName();
            String url = os.genOpenUrl(userInfo);
            MusicInfo music = new MusicInfo(name, "", "", 0, null, url, false);
            mMusicList.add(music);
        }
    }

    private Messenger mPlayingClientMessenger;
    public Messenger mServiceMessenger;
    /**
     * The service sends two messages on each connect, in order. The first hands over the reply
     * Messenger so the service's answers reach MyHandler. The second carries the song list and the
     * start position.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");

            // The cast and the direct getService call depend on the binder being the service's own
            // local ServiceBinder object.
            OneSpaceService.ServiceBinder binder = (OneSpaceService.ServiceBinder) service;
            OneSpaceService mService = binder.getService();
            mServiceMessenger = new Messenger(mService.getIBinder());
            /**
             * 告知Service这个消息回调在哪里接收
             */
            if (mServiceMessenger != null) {
                Message message = Message.obtain();
                message.replyTo = mPlayingClientMessenger;
                message.what = 65540;
                // Message.obtain leaves arg1 at 0, so a first connection, with no saved time,
                // sends 0 either way.
                if (currentTime != 0) {
                    message.arg1 = currentTime;
                }
                try {
                    mServiceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "onServiceConnected, 传递过来的position:" + mPlayPosition + " / " + mMusicList.size());
            if (mServiceMessenger != null) {
                Message message = Message.obtain();
                // The start position goes in arg1, and the list goes in the bundle under
                // playing_activity_data_key.
                message.arg1 = mPlayPosition;
                if (mMusicList != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("playing_activity_data_key", mMusicList);
                    message.setData(bundle);
                    message.what = 65542;
                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // The handler and the Messenger that wraps it are made before binding, so replyTo is never
        // null when onServiceConnected runs.
        myHandler = new MyHandler(this);
        mPlayingClientMessenger = new Messenger(myHandler);
        initViews();
        // Registering delivers the sticky EventFileMsg at once on the main thread. That fills
        // mMusicList and mPlayPosition before CenterLayoutAnimator reads them two lines later.
        EventBus.getDefault().register(this);//注册eventbus
        // Must exist before CenterLayoutAnimator, which calls reset on it.
        mediaPlayer = new MediaPlayer();
        CenterLayoutAnimator();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(getApplicationContext(), OneSpaceService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The binding is made on each
        // resume.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);//绑定音乐服务
    }

    /**
     * Shows the current song's title and the pause icon, then restarts the disc rotation. Any
     * earlier animator is cancelled first, so only one rotation runs. The new one turns 360° every
     * 8000 ms at a steady rate and repeats forever.
     */
    private void CenterLayoutAnimator() {
        mediaPlayer.reset();
        titleTv.setText(mMusicList.get(mPlayPosition).title);
        pauseImage.setImageResource(R.drawable.selector_btn_pause);
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }
        objectAnimator = ObjectAnimator.ofFloat(discImage, "rotation", 0f, 360.0f);
        objectAnimator.setDuration(8000);
        objectAnimator.setInterpolator(new LinearInterpolator());
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.start();
    }

    /**
     * 将时间转化为字符串
     */
    private String formatTime(int mss) {
        Date date = new Date(mss);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // a length, not a time of day: the device's zone (+05:30 and the like) must not shift it
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }

    private void initViews() {
        mRootLayout = $(R.id.container_play_activity);
        mTvSongName = $(R.id.music_title_tv);
        // Both this field and mTvSongName look up music_title_tv. The title set here and the one
        // set in MyHandler go to that same view.
        titleTv = $(R.id.music_title_tv);
        currentTv = $(R.id.music_current_tv);
        totalTv = $(R.id.music_total_tv);
        discImage = $(R.id.music_disc_image);

        ImageView prevImage = $(R.id.music_prev_image, this);
        ImageView nextImage = $(R.id.music_next_image, this);
        pauseImage = $(R.id.music_pause_image, this);
        ImageView listImage = $(R.id.music_playing_list, this);
        styleImage = $(R.id.music_play_btn_loop_img, this);
        // Needs styleImage, which is looked up on the line before.
        updatePlayMode();
        mPlayerListView = $(R.id.player_list);
        mPlayerListView.setOnClickListener(onPopupViewClickListener);

        mSeekBar = $(R.id.music_seek_bar);
        // With a max of 100, the progress value is already a percentage.
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves are sent. Progress set by MyHandler from service replies is not
                // echoed back to the service.
                if (fromUser) {
                    Log.d(TAG, "onProgressChanged: " + "progress is " + progress);
                    // With a max of 100, progress 37 gives 37 * 100 / 100 = 37.0, and arg1 is 37.
                    mPercent = progress * 100f / seekBar.getMax();
                    Log.d(TAG, "onProgressChanged: " + "mPercent is " + mPercent);
                    Message message = Message.obtain();
                    message.what = 65541;
                    message.arg1 = (int) mPercent;
                    try {
                        if (mServiceMessenger != null)
                            mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        pauseImage.requestFocus();
    }

    /**
     * Animator.pause and resume need API 19, which is KITKAT.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.music_next_image:
                /**
                 * 播放下一首歌
                 */
                if (mServiceMessenger != null) {
                    Message message = Message.obtain();
                    message.what = 1048579;
                    try {
                        mServiceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // The rotation and pause icon are set to playing right away. A later 131075 reply
                // from the service can still switch them.
                objectAnimator.resume();
                pauseImage.setImageResource(R.drawable.selector_btn_pause);
                break;
            case R.id.music_pause_image:
                if (mServiceMessenger != null) {
                    Message message1 = Message.obtain();
                    message1.arg1 = 262145;//播放/暂停切换
                    message1.what = 65537;
                    try {
                        mServiceMessenger.send(message1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.music_play_btn_loop_img:
                // The mode code goes in both what and arg1. The icon does not change here; it
                // changes when MyHandler gets 65544 and reads the saved mode again.
                Message message = Message.obtain();
                message.what = 65539;
                message.arg1 = 65539;
                try {
                    if (mServiceMessenger != null)
                        mServiceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.music_playing_list:
                // Fills the popup with the current list, mode and position each time before
                // showing it below the title.
                mPlayerListView.initPlayer(mMusicList, playMode, mPlayPosition);
                mPlayerListView.showPopupBottom(titleTv);
                break;
            case R.id.music_prev_image:
                //播放上一首歌
                if (mServiceMessenger != null) {
                    Message message1 = Message.obtain();
                    message1.what = 1048578;
                    try {
                        mServiceMessenger.send(message1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                objectAnimator.resume();
                pauseImage.setImageResource(R.drawable.selector_btn_pause);
                break;
            default:
                break;
        }
    }

    private MusicPopupView.OnPopupViewClickListener onPopupViewClickListener = new MusicPopupView.OnPopupViewClickListener() {
        /***
         * 这里只会重播，不可能调用暂停
         */
        @SuppressLint("NewApi")
        @Override
        public void play(int position) {
            mPlayPosition = position;
            Log.d(TAG, "play: position" + position);
            if (mServiceMessenger != null) {
                Message message1 = Message.obtain();
                message1.what = 65543;
                message1.arg1 = position;
                try {
                    mServiceMessenger.send(message1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            objectAnimator.resume();
            pauseImage.setImageResource(R.drawable.selector_btn_pause);
            // Resets the title to the newly chosen position and cancels the old animator, then
            // starts the rotation again from 0°.
            CenterLayoutAnimator();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaves only the current position marked as playing. The list must not be empty here, or
        // the get call throws.
        for (MusicInfo info : mMusicList) {
            info.isPlaying = false;
        }
        mMusicList.get(mPlayPosition).isPlaying = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private MyHandler myHandler;

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unregisters, releases the player and unbinds before clearing the handler's queue.
        // Nulling the handler stops any further work on it from this activity.
        EventBus.getDefault().unregister(this);
        mediaPlayer.release();
        unbindService(mServiceConnection);
        if (mRootLayout != null) {
            mRootLayout.removeAllViews();
        }
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
            myHandler = null;
        }
        System.gc();
        super.onDestroy();
    }

    /**
     * Gets the service's replies on the main thread. If the activity behind the weak reference is
     * gone, the message is dropped.
     */
    public class MyHandler extends Handler {
        private WeakReference<AudioPlayerActivity> weakActivity;

        public MyHandler(AudioPlayerActivity activity) {
            super();
            weakActivity = new WeakReference<>(activity);
        }

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            final AudioPlayerActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 131075:
                    // arg1 of 1 means resume the rotation and show the pause icon. Any other value
                    // pauses the rotation and shows the play icon.
                    if (1 == msg.arg1) {
                        objectAnimator.resume();
                        pauseImage.setImageResource(R.drawable.selector_btn_pause);
                    } else {
                        objectAnimator.pause();
                        pauseImage.setImageResource(R.drawable.selector_btn_play);
                    }
                    break;
                case 131073:
                    activity.currentTime = msg.arg1;
                    activity.duration = msg.arg2;
                    /**
                     * 设置歌曲的总时长
                     */
                    totalTv.setText(formatTime(activity.duration));
                    /**
                     * 设置歌曲播放进度
                     */
                    currentTv.setText(formatTime(activity.currentTime));
                    // Guards against a zero duration. Otherwise, for example, 45000 of 180000 ms
                    // gives 4500000 / 180000 = 25 on the 0–100 bar.
                    if (activity.duration != 0)
                        mSeekBar.setProgress(activity.currentTime * 100 / activity.duration);
                    break;
                case 131076:
                    mPlayPosition = msg.arg1;
                    Log.d(TAG, "更新正在播放的UI");
                    break;
                case 65544:
                    updatePlayMode();
                    break;
                case 131074:
                    Bundle bundle = msg.getData();
                    // The list is cleared and refilled from the song_playing bundle entry, and
                    // arg1 picks the title to show. Its position is not stored in mPlayPosition
                    // here.
                    activity.mMusicList.clear();
                    activity.mMusicList.addAll((List<MusicInfo>) bundle.getSerializable("song_playing"));
                    if (activity.mMusicList != null && activity.mMusicList.size() > 0) {
                        mTvSongName.setText(activity.mMusicList.get(msg.arg1).getTitle());
                    }
                    break;
                case 131077:
                    mPlayPosition = msg.arg1;
                    Log.d(TAG, "更新正在播放的UI");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    private void updatePlayMode() {
        // Reads the saved mode, 0 by default. Any value other than 0 or 1 shows the random icon.
        playMode = SharedPreferencesHelper.get("sp_play_mode", 0);
        if (playMode == 0) {
            styleImage.setImageResource(R.drawable.selector_btn_play_cycle);
        } else if (1 == playMode) {
            styleImage.setImageResource(R.drawable.selector_btn_play_single);
        } else {
            styleImage.setImageResource(R.drawable.selector_btn_play_random);
        }
    }

}
