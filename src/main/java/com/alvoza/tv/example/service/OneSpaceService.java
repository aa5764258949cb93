/*
 * Runs as both a started and a bound Android service that holds the shared MusicPlayManager and
 * forwards player start and stop requests to it. onCreate fetches the manager. onBind hands out a
 * ServiceBinder through which a caller in the same process reaches this service object and calls
 * its methods directly. A login notification initializes the player and a logout notification
 * stops it.
 */
package com.alvoza.tv.example.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvoza.tv.example.model.music.MusicPlayManager;

public class OneSpaceService extends Service {

    private static final String TAG = OneSpaceService.class.getSimpleName();

    /**
     * Stays null until onCreate runs, so the forwarding methods check it before use.
     */
    private MusicPlayManager mMusicPlayManager;
    /**
     * Created on the first bind and reused afterwards, so every client gets the same binder.
     */
    private ServiceBinder mBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "OneSpaceService create.");
        mMusicPlayManager = MusicPlayManager.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OneSpaceService destroy.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if(mBinder == null){
            mBinder = new ServiceBinder();
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. No intent
        // extras are read here, so a redelivered null intent does no harm.
        return Service.START_STICKY;
    }

    public void notifyUserLogin() {
        initPlayer();
    }

    public void notifyUserLogout() {
        stopMusicPlayer();
    }

    public void initPlayer() {
        if (mMusicPlayManager != null) {
            mMusicPlayManager.initPlayer();
        }
    }

    /**
     * Calls the manager's stopMusicPlayer, while stopMusicPlayer below calls stopPlayer, so the
     * two reach different manager methods.
     */
    public void destroyMusicPlayer() {
        if (mMusicPlayManager != null) {
            mMusicPlayManager.stopMusicPlayer();
        }
    }

    public void stopMusicPlayer() {
        if (mMusicPlayManager != null) {
            mMusicPlayManager.stopPlayer();
        }
    }

    /**
     * Returns the manager's own binder, not this service's ServiceBinder.
     */
    public IBinder getIBinder() {
        return mMusicPlayManager.getIBinder();
    }

    /**
     * An inner, non-static class, so getService can return the enclosing service instance.
     */
    public class ServiceBinder extends Binder {
        public OneSpaceService getService(){
            return OneSpaceService.this;
        }
        @Override
        protected boolean onTransact(int code, @NonNull Parcel data, @Nullable Parcel reply, int flags) throws RemoteException {
            // Adds no transaction codes of its own and leaves every code to Binder's default
            // handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
