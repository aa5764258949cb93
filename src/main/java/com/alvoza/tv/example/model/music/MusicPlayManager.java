/*
 * Drives one MediaPlayer over a service-side playlist and talks to screen clients through
 * Messengers. Clients send integer-coded messages to the binder from getIBinder, and MyHandler
 * routes them to playSong, nextSong, preSong, playCustomSong, seeking or play-mode changes, all of
 * which share the list, position, bean and the saved currentTime. Playback is asynchronous: play
 * prepares the source, onPrepared calls resume to start it, and onCompletion posts a next-song
 * message back into the same handler. Song info, play state and progress every second go out to
 * whichever client Messengers have registered. initPlayer has to run first, because it creates the
 * player, handler, audio manager and timer.
 */
package com.alvoza.tv.example.model.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.alvoza.tv.example.AppApplication;
import com.alvoza.tv.example.db.SharedPreferencesHelper;
import com.alvoza.tv.example.service.OneSpaceService;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Single shared instance created eagerly; it is its own prepared, completion and error listener,
 * so every callback from mediaPlayer lands on the methods below.
 */
public class MusicPlayManager implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "MusicPlayManager";
    private MediaPlayer mediaPlayer;
    private List<MusicInfo> musicsList = new ArrayList<>();
    /**
     * Playback offset in milliseconds, saved by pause, by seeking or by a client when it
     * registers; a value above zero makes playSong resume and seek instead of reloading, and track
     * changes reset it to 0.
     */
    private int currentTime = 0;
    /**
     * Item currently selected from musicsList; its path is what play loads, and it is what
     * updateSongPosition sends to clients.
     */
    private MusicInfo bean;
    private OneSpaceService mService;
    private MyHandler myHandler;
    /**
     * Wraps myHandler; it is both the binder clients talk to and the target this class posts its
     * own requests to, such as the next-song request on completion.
     */
    public Messenger mServiceMessenger;
    private Messenger mMessengerPlayingActivity;
    private Messenger mMessengerLocalMusicActivity;
    private Messenger mMessengerMainActivity;
    private Messenger mMessengerLockActivity;
    private Observable mObservable;
    private Subscriber mSubscriber;
    private Subscription mProgressSubscription;
    private AudioManager mAudioManager;
    /**
     * Cached length of musicsList, refreshed when the handler receives a new list; the next,
     * previous and bounds checks compare against it.
     */
    private int musicsListSize;
    /**
     * Index into musicsList of the current track.
     */
    private int position = 0;
    private static MusicPlayManager INSTANCE = new MusicPlayManager();


    public static MusicPlayManager getInstance() {
        return INSTANCE;
    }

    private MusicPlayManager() {
    }

    public void stopPlayer() {
        stop();
    }

    /**
     * Must be called before the other playback methods: mediaPlayer, mAudioManager, myHandler,
     * mServiceMessenger and the progress timer are all null until here. mService supplies the
     * context for the audio manager and the handler's weak reference.
     */
    public void initPlayer() {
        mService = AppApplication.getService();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        mAudioManager = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
        requestAudioFocus();

        myHandler = new MyHandler(mService);
        mServiceMessenger = new Messenger(myHandler);

        //更新进度条的rx实现
        mObservable = Observable.interval(1, 1, TimeUnit.SECONDS, Schedulers.computation());
        // The interval above ticks every second on the Rx computation thread after a one-second
        // delay, but nothing runs until updateSeekBarProgress subscribes this subscriber; each
        // tick only reports progress, and errors are swallowed.
        mSubscriber = new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                sendUpdateProgressMsg();
            }
        };
    }

    /**
     * Stops and releases the player and drops the reference; afterwards the methods that check
     * mediaPlayer for null return without doing anything until initPlayer creates a new player.
     */
    public boolean stopMusicPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        return true;
    }

    /**
     * Loads a track: reset puts the player back in its idle state so setDataSource is accepted
     * even mid-playback, and prepareAsync returns at once; sound starts only when onPrepared calls
     * resume. An IOException is printed and leaves the player idle with no track.
     */
    private void play(String musicUrl) {// 播放音乐
        // The lock screen client is told about bean before the null check, so it receives the
        // current item even when there is no player.
        if (mMessengerLockActivity != null) {
            updateSongPosition(mMessengerLockActivity);
        }
        Log.d(TAG, "play(String musicUrl)--musicUrl" + musicUrl);
        if (mediaPlayer == null)
            return;

        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(AppApplication.getContext(), Uri.parse(musicUrl));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the position before pausing so a later resume can seek back to it; calling this on a
     * player that is not playing does nothing and sends no state message.
     */
    private void pause() {// 暂停
        Log.d(TAG, "pause()");
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            currentTime = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            sendIsPlayingMsg();
        }
    }

    /**
     * Starts playback, then makes sure the progress timer runs and pushes play state, song list
     * and current item to the registered clients.
     */
    public void resume() {
        Log.d(TAG, "resume()");
        if (mediaPlayer == null) return;
        mediaPlayer.start();

        updateSeekBarProgress(mediaPlayer.isPlaying());
        updateSongName();
        updateSongPosition(mMessengerLocalMusicActivity);
        updateSongPosition(mMessengerLockActivity);

        // The seek follows start, so a track paused at 42000 ms continues from there; a freshly
        // prepared track has currentTime 0 and plays from the beginning.
        if (currentTime > 0) {
            mediaPlayer.seekTo(currentTime);
        }
    }

    private void stop() {// 停止
        Log.d(TAG, "stop()");
        if (mediaPlayer == null) return;
        mediaPlayer.stop();
        // Clearing currentTime means the next playSong on the same track goes through play and
        // reloads the source instead of resuming.
        currentTime = 0;
    }


    @Override
    public void onCompletion(MediaPlayer mp) {// 音乐播放完成，自动播放下一首
        Log.d(TAG, "onCompletion");
        // When player looping is on, the track repeats by itself and no request is posted;
        // otherwise 65538 goes to this class's own handler, which calls nextSong on the handler
        // thread.
        if (!mp.isLooping()) {
            Message msg = Message.obtain();
            msg.what = 65538;
            try {
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public boolean onError(MediaPlayer mp, int i, int i1) {
        Log.d(TAG, "onError--i:" + i + "  i1:" + i1);
        return false;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {// 缓存完毕，准备播放
        Log.d(TAG, "onPrepared");
        // Playback begins only here, once the asynchronous preparation started by play has
        // finished.
        resume();

    }

    /**
     * Maps the integer "type" extra of an intent to playback actions; a missing or non-positive
     * value is ignored.
     */
    private class MusicBroadCast extends BroadcastReceiver {
        private final String TAG_BROADCAST = MusicBroadCast.class.getName();
        private int valueFromNotification = 0;
        private WeakReference<OneSpaceService> weakService = null;

        public MusicBroadCast(OneSpaceService musicService) {
            weakService = new WeakReference<OneSpaceService>(musicService);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            valueFromNotification = intent.getIntExtra("type", -1);
            if (valueFromNotification > 0) {
                musicNotificationService(valueFromNotification);
            }
        }


        private void musicNotificationService(int value) {
            Log.d(TAG_BROADCAST, "musicNotificationService");
            OneSpaceService service = weakService.get();
            if (service == null)
                return;
            switch (value) {
                case 30001://播放或暂停
                    // 262145 makes playSong pause when already playing, so this case toggles play
                    // and pause on the current position.
                    MusicPlayManager.this.playSong(position, 262145);
                    break;
                case 30002://下一首
                    MusicPlayManager.this.nextSong();
                    break;
                case 30003://停止
                    MusicPlayManager.this.stop();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tells the playing-screen client that the play mode changed; the message carries only its
     * code, no mode value.
     */
    private void sendPlayModeMsgToPlayingActivity() {
        if (mediaPlayer == null || mMessengerPlayingActivity == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 65544;
        try {
            mMessengerPlayingActivity.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    //点击列表中的播放item时播放歌曲
    private void playCustomSong(int customPosition) {
        // The handler sets position before calling this. currentTime is cleared only when the
        // chosen item's path differs from the current bean's. customPosition must be a valid
        // index into musicsList.
        if (bean != null && musicsList != null && !musicsList.get(customPosition).getPath().equals(bean.getPath())) {
            currentTime = 0;
            position = customPosition;
        }
        bean = musicsList.get(customPosition);

        Log.d(TAG, "position:" + customPosition + " musiclist:" + musicsList.toString());
        if (bean != null) {
            // play is called even when the same path is chosen again, so tapping the current song
            // reloads it; the resume after preparation seeks to currentTime if it was kept.
            play(bean.getPath());
        }
    }

    /**
     * Central play/pause entry. A different, in-range index switches track and clears the offset;
     * then a playing player with message 262145 is paused, a saved offset resumes, and otherwise
     * the item is loaded from the start. Example: playing index 2, request (2, 262145) pauses and
     * saves the offset; the next (2, 262145) finds currentTime above 0 and resumes.
     */
    private void playSong(int newPosition, int message) {
        requestAudioFocus();
        Log.d(TAG, "playSong()");
        if (musicsList == null || musicsList.size() == 0) return;
        // An index at or beyond musicsListSize is ignored and the current position is kept.
        if (position != newPosition && newPosition < musicsListSize) {
            Log.d(TAG, "playSong()--position:" + position + " newPosition:" + newPosition);
            mediaPlayer.reset();

            currentTime = 0;
            position = newPosition;
        }
        if (musicsList != null && musicsList.size() > 0) {
            bean = musicsList.get(position);
        }

        Log.d(TAG, "playSong()--position:" + position + " currentTime:" + currentTime);
        if (mediaPlayer.isPlaying() && 262145 == message) {
            pause();
        } else {
            if (currentTime > 0) {
                resume();
            } else if (bean != null) {
                play(bean.getPath());
                if (mServiceMessenger != null) {
                    Message msg = Message.obtain();
                    msg.what = 131073;
                    try {
                        mServiceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Picks the following track from the stored play mode and plays it from the start, then
     * reports the new index to the playing screen. Mode 1 replays the same index, mode 0 steps
     * forward, mode 2 draws at random.
     */
    private void nextSong() {//下一首
        currentTime = 0;
        int playMode = SharedPreferencesHelper.get("sp_play_mode", 0);
        Log.d(TAG, "nextSong()" + playMode);
        if (playMode == 2) {//随机播放
            // Random mode draws an index in 0..size-1 and then shifts it up by one with
            // wrap-around; with 5 songs a draw of 4 becomes 5, which wraps to 0.
            position = (int) (Math.random() * musicsList.size());
            if (position < 0) {
                position = 0;
            }
            if (musicsListSize > 0) {
                position += 1;
                if (position < musicsListSize) {
                    bean = musicsList.get(position);
                    play(bean.getPath());
                } else {
                    position = 0;
                    bean = musicsList.get(position);
                    play(bean.getPath());
                }
            }
        } else if (playMode == 1) {//单曲循环
            bean = musicsList.get(position);
            play(bean.getPath());
        } else if (playMode == 0) {//列表循环
            // Stepping forward wraps at the end: with 5 songs, index 4 goes to 0. With an empty
            // list nothing plays, but the index message below is still sent.
            if (position < 0) {
                position = 0;
            }
            if (musicsListSize > 0) {
                position += 1;
                if (position < musicsListSize) {
                    bean = musicsList.get(position);
                    play(bean.getPath());
                } else {
                    position = 0;
                    bean = musicsList.get(position);
                    play(bean.getPath());
                }
            }
        }

        if (mMessengerPlayingActivity != null) {
            Message msg = Message.obtain();
            msg.arg1 = position;
            msg.what = 131076;
            try {
                mMessengerPlayingActivity.send(msg);
                Log.d(TAG, "自动播放下一首，发送更新UI的消息");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of nextSong stepping backwards; in mode 0 stepping back from index 0 gives -1, which
     * is reset to 0, so the first song replays instead of jumping to the last.
     */
    private void preSong() {//上一首
        currentTime = 0;
        int playMode = SharedPreferencesHelper.get(AppApplication.getContext(), "sp_play_mode", 0);
        Log.d(TAG, "preSong()" + playMode);
        if (playMode == 2) {//随机播放
            // Random mode draws an index and shifts it down by one, clamping -1 to 0; with 5 songs
            // a draw of 0 plays index 0 and a draw of 3 plays index 2.
            position = (int) (Math.random() * musicsList.size());
            if (position < 0) {
                position = 0;
            }
            if (musicsListSize > 0) {
                position -= 1;
                if (position >= 0) {
                    bean = musicsList.get(position);
                    play(bean.getPath());
                } else {
                    position = 0;
                    bean = musicsList.get(position);
                    play(bean.getPath());
                }
            }
        } else if (playMode == 1) {//单曲循环
            bean = musicsList.get(position);
            play(bean.getPath());
        } else if (playMode == 0) {//列表循环
            if (position < 0) {
                position = musicsListSize - 1;
            }
            if (musicsListSize > 0) {
                position -= 1;
                if (position >= 0) {
                    bean = musicsList.get(position);
                    play(bean.getPath());
                } else {
                    position = 0;
                    bean = musicsList.get(position);
                    play(bean.getPath());
                }
            }
        }


        if (mMessengerPlayingActivity != null) {
            Message msg = Message.obtain();
            msg.arg1 = position;
            msg.what = 131077;
            try {
                mMessengerPlayingActivity.send(msg);
                Log.d(TAG, "自动播放上一首，发送更新UI的消息");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }


    private void updateSeekBarProgress(boolean isUpdate) {
        Log.d(TAG, "updateSeekBarProgress更新进度条");
        // one ticking subscription: each resume would otherwise add another timer
        if (mProgressSubscription == null) {
            // Stays subscribed after the first call; while paused or stopped, each tick ends early
            // in sendUpdateProgressMsg, so no messages flow.
            mProgressSubscription = mObservable.subscribe(mSubscriber);
        }
    }

    /**
     * Runs on the Rx computation thread once per second; arg1 and arg2 carry position and duration
     * in milliseconds, and nothing is sent when not playing or when no playing-screen client is
     * registered.
     */
    private void sendUpdateProgressMsg() {
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 131073;
        msg.arg1 = mediaPlayer.getCurrentPosition();
        msg.arg2 = mediaPlayer.getDuration();
        try {
            //回传至客户端
            if (mMessengerPlayingActivity != null)
                mMessengerPlayingActivity.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }


    //更新PlayingActivity中的歌名
    private void updateSongName() {
        sendIsPlayingMsg();//同时改变播放的图片状态
        // The whole playlist plus the current index goes to the playing screen; the cast to
        // Serializable holds because musicsList is an ArrayList.
        if (mMessengerPlayingActivity == null || musicsList == null) return;
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putSerializable("song_playing", (Serializable) musicsList);
        msg.setData(bundle);
        msg.arg1 = position;
        msg.what = 131074;
        Log.d(TAG, "updateSongName()--position:" + position);
        try {
            //回传至客户端
            mMessengerPlayingActivity.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the current item to one client, under the same code 131074 that updateSongName
     * uses for the full list; nothing is sent before a track has been chosen.
     */
    private void updateSongPosition(Messenger messenger) {
        if (messenger == null || bean == null) {
            return;
        }
        Log.d(TAG, "updateSongPosition--发送消息");
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putSerializable("song_playing", bean);
        msg.setData(bundle);
        msg.what = 131074;
        try {
            //回传至客户端
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Play state goes out as arg1 1 or 0. Each recipient gets its own Message because a Message
     * can be delivered only once; the main and lock screens are informed only when the playing
     * screen is registered too.
     */
    private void sendIsPlayingMsg() {
        Log.d(TAG, "发送播放状态的消息");
        if (mMessengerPlayingActivity == null) return;
        Message msg = Message.obtain();
        Message msgMain = Message.obtain();
        Message msgLock = Message.obtain();
        msg.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
        msg.what = 131075;
        msgMain.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
        msgMain.what = 131075;
        msgLock.arg1 = mediaPlayer.isPlaying() ? 1 : 0;
        msgLock.what = 131075;
        try {
            //回传至客户端
            mMessengerPlayingActivity.send(msg);
            if (mMessengerMainActivity != null)
                mMessengerMainActivity.send(msgMain);
            if (mMessengerLockActivity != null)
                mMessengerLockActivity.send(msgLock);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    //以弱引用持有Service
    private class MyHandler extends Handler {
        /**
         * Once the service has been collected, handleMessage drops every incoming message.
         */
        private WeakReference<OneSpaceService> weakService = null;

        public MyHandler(OneSpaceService musicService) {
            weakService = new WeakReference<OneSpaceService>(musicService);
        }

        @Override
        public void handleMessage(Message msg) {
            if (weakService.get() == null) return;

            // Dispatch on the client's code; codes carrying replyTo register that client's
            // Messenger, and unknown codes are passed on to the base Handler.
            switch (msg.what) {
                case 65537://点击播放与暂停按钮
                    playSong(position, msg.arg1);
                    Log.d(TAG, "点击播放/暂停按钮时执行playSong()");
                    break;
                case 65538://下一首
                    nextSong();
                    break;
                case 65542://点击歌曲item播放该歌曲
                    Bundle bundle = msg.getData();
                    // The list is replaced, not merged: cleared, refilled from the bundle and
                    // musicsListSize refreshed; a missing bundle entry leaves an empty list of
                    // size 0. The index in arg1 must be valid for the new list.
                    musicsList.clear();
                    List<MusicInfo> playingList = (List) bundle.getSerializable("playing_activity_data_key");
                    if (musicsList.size() == 0 && playingList != null) {
                        musicsList.addAll(playingList);
                    }
                    if (musicsList != null) {
                        musicsListSize = musicsList.size();
                    }
                    if (musicsList != null) {
                        Log.d(TAG, "musicsList--" + musicsList.toString() + "");
                        Log.d(TAG, "musicsListSize--" + musicsListSize + "");
                        Log.d(TAG, "接收到来自PlayingActivity客户端的数据");
                    }
                    position = msg.arg1;
                    playCustomSong(position);
                    break;
                case 65543://点击上下一首图标事播放
                    int newPosition = msg.arg1;
                    playSong(newPosition, -1);
                    Log.d(TAG, "上一首或下一首执行playSong()");
                    break;
                case 65540://初始化PlayingActivity
                    // Registering the playing screen can also hand over a saved offset in arg1, so
                    // the next playSong resumes from it; the reply lists the songs and the current
                    // index.
                    mMessengerPlayingActivity = msg.replyTo;
                    Log.d(TAG, "mMessengerPlayingActivity初始化" + "--positon:" + position + " currentTime:" + currentTime + " isPlaying:" + mediaPlayer.isPlaying() + " isLooping:" + mediaPlayer.isLooping());
                    if (msg.arg1 != 0) {
                        currentTime = msg.arg1;
                    }

                    updateSongName();
                    break;
                case 65539://修改播放模式
                    // Each request advances the mode 0 to 1 to 2 to 0. Entering 1 turns on player
                    // looping, which onCompletion relies on to skip advancing; leaving 1 turns it
                    // off, and the move from 2 to 0 leaves it off.
                    int playMode = SharedPreferencesHelper.get(AppApplication.getContext(), "sp_play_mode", 0);
                    Log.d(TAG, "handleMessage: playMode is " + playMode);
                    if (0 == playMode) {
                        mediaPlayer.setLooping(true);
                        SharedPreferencesHelper.put("sp_play_mode", 1);
                        sendPlayModeMsgToPlayingActivity();
                    } else if (1 == playMode) {
                        mediaPlayer.setLooping(false);
                        SharedPreferencesHelper.put("sp_play_mode", 2);
                        sendPlayModeMsgToPlayingActivity();
                    } else if (2 == playMode) {
                        SharedPreferencesHelper.put("sp_play_mode", 0);
                        sendPlayModeMsgToPlayingActivity();
                    }
                    break;
                case 65541://拖动进度条后，更新播放进度
                    int progress = msg.arg1;
                    // arg1 is a percentage of the track: progress 25 on a 200000 ms track gives
                    // 50000 ms. The value is also kept so a later resume seeks to it.
                    currentTime = progress * mediaPlayer.getDuration() / 100;
                    Log.d(TAG, "onProgressChanged:  currentTime " + currentTime);
                    mediaPlayer.seekTo(currentTime);
                    break;
                case 524289://初始化MainActivity
                    mMessengerMainActivity = msg.replyTo;
                    break;
                case 1048577://初始化LockActivity
                    mMessengerLockActivity = msg.replyTo;
                    updateSongPosition(mMessengerLockActivity);
                    break;
                case 1048578://LockActivity上一首
                    preSong();
                    break;
                case 1048579://LockActivity下一首
                    nextSong();
                    break;
                case 1048580://LockActivity播放与暂停
                    // Same toggle path as 65537, driven by the lock screen.
                    playSong(position, msg.arg1);
                    break;
                case 196609://初始化LocalMusicActivity
                    mMessengerLocalMusicActivity = msg.replyTo;
                    updateSongPosition(mMessengerLocalMusicActivity);
                    break;

            }
            super.handleMessage(msg);
        }
    }

    /**
     * 请求音频焦点
     */
    private void requestAudioFocus() {
        Log.d(TAG, "请求音频焦点requestAudioFocus");
        // Needs mAudioManager from initPlayer. The listener field is set by its initializer, so
        // the request is made; the result is only logged and playback goes ahead either way.
        if (onAudioFocusChangeListener != null) {
            int result = mAudioManager.requestAudioFocus(
                    onAudioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d(TAG, "请求音频焦点成功");
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d(TAG, "请求音频焦点失败");
            }
        }
    }


    /**
     * 监听音频焦点改变
     */
    AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a permanent loss acts: playback pauses with its offset saved and focus is
            // released, so it does not come back by itself; gain and transient losses are only
            // logged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    pause();
                    abandonFocus();//必须要放弃焦点
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                default:
                    Log.d(TAG, "default" + focusChange);
            }
        }
    };


    /**
     * 放弃音频焦点
     */
    private void abandonFocus() {
        if (onAudioFocusChangeListener != null) {
            mAudioManager.abandonAudioFocus(onAudioFocusChangeListener);
        }
    }

    /**
     * Binder that clients use to send the codes handled by MyHandler; it exists only after
     * initPlayer has created mServiceMessenger.
     */
    public IBinder getIBinder() {
        return mServiceMessenger.getBinder();
    }
}
