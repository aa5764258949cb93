/*
 * Sets up the process when it starts. It stores the application context and this object in static
 * fields, configures Bugly upgrade checks, Dexter, AutoSize and Glide's view tag id, and then
 * binds OneSpaceService. Static getService returns the service only once the binding flag is set
 * and the binder has delivered an instance, so callers get null until then; reStartApp is a
 * recovery path that relaunches LauncherActivity and kills the process. The image, video and audio
 * lists, plus one shared position, are handed between screens through instance setters, and every
 * setter overwrites that same position.
 */
package com.alvoza.tv.example;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bumptech.glide.request.target.ViewTarget;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.service.OneSpaceService;
import com.alvoza.tv.example.ui.LauncherActivity;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.utils.Utils;
import com.karumi.dexter.Dexter;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;

import java.util.ArrayList;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.unit.Subunits;

public class AppApplication extends Application {
    private static final String TAG = AppApplication.class.getSimpleName();
    static final float DESIGN_WIDTH = 1280f;
    /**
     * Written only in onServiceConnected and never cleared on disconnect, so getService relies on
     * the flag to hide a stale reference.
     */
    private static OneSpaceService mService;
    /**
     * Set true in two places: when bindService accepts the request and when the connection
     * arrives. It can therefore be true before mService exists, which is why getService also
     * checks mService for null.
     */
    private static boolean mIsServiceBound;
    private static Context context;
    private static AppApplication instance;
    private ArrayList<OSFile> mImageList;
    private ArrayList<OSFile> mVideoList;
    private ArrayList<OSFile> mAudioList;
    /**
     * Stays -1 until one of the list setters or setPosition runs.
     */
    private int position = -1;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; mService keeps its old reference.
            mIsServiceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "Service Connected");
            // The cast needs the binder to be OneSpaceService.ServiceBinder, which is the local
            // binder returned by a service running in this process.
            mService = ((OneSpaceService.ServiceBinder) iBinder).getService();
            mIsServiceBound = true;
        }
    };

    private void bindService() {
        Log.i(TAG, "Bind Transfer Service");
        Intent intent = new Intent(this, OneSpaceService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. A true result only means the
        // request was accepted, and onServiceConnected arrives later.
        if (bindService(intent, mConnection, BIND_AUTO_CREATE)) {
            Log.d(TAG, "Bind service success");
            mIsServiceBound = true;
        } else {
            Log.e(TAG, "Bind service failure");
        }
    }

    public void unbindService() {
        Log.i(TAG, "unBind Transfer Service");
        // The guard keeps the connection from being unbound twice, because unbinding an
        // unregistered connection throws IllegalArgumentException.
        if (mIsServiceBound) {
            unbindService(mConnection);
            mIsServiceBound = false;
        }
    }

    public static AppApplication getInstance() {
        // Returns the object recorded in onCreate, and constructs a new one only while that field
        // is still null.
        if (instance == null) {
            instance = new AppApplication();
        }
        return instance;
    }

    public static Context getContext() {
        // Null until onCreate has run.
        return context;
    }

    public static OneSpaceService getService() {
        Log.d(TAG, "getService: mIsServiceBound is " + mIsServiceBound);
        // Returns null while the bind is pending or after a disconnect.
        if (mIsServiceBound && mService != null) {
            return mService;
        }
        return null;
    }

    public static void reStartApp() {
        Log.e(TAG, "server is null ,restart app again ...");
        Intent restartIntent = new Intent(context, LauncherActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application context
        // rather than an activity.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(restartIntent);
        // The launcher is started before the process is killed, so the new activity comes up in a
        // fresh process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored first so getContext works for anything the later setup triggers.
        context = getApplicationContext();
        init();
        instance = this;
        Dexter.initialize(this);
        AutoSizeConfig.getInstance().getUnitsManager().setSupportSubunits(Subunits.PT);
        // The service is bound last, after every library has been configured.
        bindService();

        // Glide then keeps its request on this id instead of the view's plain tag, which leaves
        // setTag free for other code.
        ViewTarget.setTagId(R.id.image_key);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.d(TAG, "On Terminate");
        // Android calls onTerminate only in emulated process environments, so a real device never
        // reaches this unbind.
        unbindService();
    }

    private void init() {
        // Checks for upgrades every 10 × 60 × 1000 = 600000 ms and delays the first check by 3 ×
        // 1000 = 3000 ms.
        Beta.upgradeCheckPeriod = 10 * 60 * 1000;
        Beta.initDelay = 3 * 1000;
        Beta.largeIconId = R.mipmap.ic_launcher;
        Beta.smallIconId = R.mipmap.ic_launcher;
        Beta.autoCheckUpgrade = true;
        // Restricts upgrade dialogs to MainActivity.
        Beta.canShowUpgradeActs.add(MainActivity.class);
        // The listener only logs whether upgrade info was returned and takes no UI action.
        Beta.upgradeListener = (i, upgradeInfo, b, b1) -> {
            if (upgradeInfo != null) {
                Log.d(TAG, "==========================有新版本可以升级啦===================");
                Log.d(TAG, "onUpgrade info version = " + upgradeInfo.versionName);
            } else {
                Log.d(TAG, "initUpgrade: 无升级信息");
            }
        };
        // The debug flag passed to Bugly comes from Utils.isDebug.
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", Utils.isDebug());
    }

    public ArrayList<OSFile> getImageList() {
        return mImageList;
    }

    public void setImageList(ArrayList<OSFile> imageList, int position) {
        // Stores the caller's list reference as is; the position it sets is shared with the video
        // and audio lists.
        mImageList = imageList;
        this.position = position;
    }

    public ArrayList<OSFile> getVideoList() {
        return mVideoList;
    }

    public void setVideoList(ArrayList<OSFile> videoList, int position) {
        mVideoList = videoList;
        this.position = position;
    }

    public ArrayList<OSFile> getAudioList() {
        return mAudioList;
    }

    public void setAudioList(ArrayList<OSFile> audioList, int position) {
        mAudioList = audioList;
        this.position = position;
    }

    public static AppApplication get() {
        return instance;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
