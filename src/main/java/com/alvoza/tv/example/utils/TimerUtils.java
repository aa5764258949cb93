/*
 * A single shared clock for one listener. start posts a task to the main looper that reports the
 * calendar fields and reschedules itself for the next whole minute. Setting a listener reports
 * once at once. A second start is ignored, and nothing here stops the task once it runs.
 */
package com.alvoza.tv.example.utils;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The clock of the top bar: once started it reports the time to the listener at every minute,
 * on the main thread.
 */
public class TimerUtils {
    private static final long MINUTE = 60 * 1000L;
    private static TimerUtils instance = new TimerUtils();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTimerChangedListener listener;
    /**
     * Guards start so the tick is posted only once; a second tick would double every report.
     */
    private boolean started = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Reports before rescheduling. The delay then runs to the next whole minute: at
            // 12:00:45.000 the remainder is 45000 ms, so the next tick waits 15000 ms.
            notifyChanged();
            // 对齐到下一分钟开始
            handler.postDelayed(this, MINUTE - System.currentTimeMillis() % MINUTE);
        }
    };

    public static TimerUtils getInstance() {
        return instance;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(tick);
        }
    }

    /**
     * The listener gets the current time at once, then at every minute.
     */
    public void setOnTimerChangedListener(OnTimerChangedListener listener) {
        this.listener = listener;
        // Runs on the caller's thread, whereas the ticks run on the main thread.
        notifyChanged();
    }

    public void removeOnTimerChangedListener(OnTimerChangedListener listener) {
        // Only the current listener is removed; passing any other listener does nothing.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    private void notifyChanged() {
        if (listener != null) {
            Calendar c = Calendar.getInstance();
            // month 1-12, weekday 0 (Sunday) - 6
            listener.onChanged(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.DAY_OF_WEEK) - 1);
        }
    }

    public static String getYearTime(long millis) {
        // Uses the device's default time zone and locale, unlike the fixed UTC+8 of FileUtils.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    public interface OnTimerChangedListener {
        void onChanged(int month, int day, int hour, int minute, int weekday);
    }
}
