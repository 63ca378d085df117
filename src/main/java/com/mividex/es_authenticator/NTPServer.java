/*
 * Wraps the TrueTime library to get network time from NTP_HOST, or from the host that the ntp.host
 * system property names. init sets TrueTime up on a
 * single background thread, caches the result in shared preferences and reports through
 * onInitFinish. listenTimeChange then emits a locally advanced Date every gapSeconds on mHandler,
 * and requestTime reads TrueTime on the executor. Both expect init to have finished first, since
 * they read TrueTime.now().
 */
package com.mividex.es_authenticator;

import android.content.Context;
import android.os.Handler;

import com.instacart.library.truetime.TrueTime;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class NTPServer {
    private static final String NTP_HOST = "time.apple.com";
    private NTPListener mNTPListener;
    private Executor singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs this object, which is where onTimeChange
     * callbacks run.
     */
    private Handler mHandler = new Handler();
    /**
     * The next time to report; null makes the next tick start again from TrueTime.now().
     */
    private Date mDate;

    public interface NTPListener {
        void onInitFinish(boolean isSuccess);
        void onTimeChange(Date date);
        void onRequestTime(Date date);
    }

    public void setNTPListener(NTPListener listener) {
        this.mNTPListener = listener;
    }

    /**
     * onInitFinish is called on the executor thread, not the main thread. A 10 second connection
     * timeout bounds the wait before the false result.
     */
    public void init(final Context context) {
        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    TrueTime.build()
                            .withSharedPreferencesCache(context.getApplicationContext())
                            .withConnectionTimeout(10000)
                            .withLoggingEnabled(true)
                            .withNtpHost(System.getProperty("ntp.host", NTP_HOST))
                            .initialize();
                    if (mNTPListener != null) {
                        mNTPListener.onInitFinish(true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mNTPListener != null) {
                        mNTPListener.onInitFinish(false);
                    }
                }
            }
        });
    }

    /**
     * The first tick runs at once and reads TrueTime only when mDate is null; later ticks add
     * gapSeconds to the previous value without asking again. For example, with gapSeconds = 30 it
     * reports T, then T + 30 s thirty seconds later, and so on.
     */
    public void listenTimeChange(final int gapSeconds) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDate == null) {
                    mDate = TrueTime.now();
                }
                if (mNTPListener != null) {
                    mNTPListener.onTimeChange(mDate);
                }
                mDate = new Date(mDate.getTime() + 1000 * gapSeconds);
                mHandler.postDelayed(this, 1000 * gapSeconds);
            }
        });
    }

    /**
     * Removes every pending tick and resets mDate, so the next listenTimeChange starts again from
     * TrueTime.
     */
    public void cancelTimeChangeListening() {
        mHandler.removeCallbacksAndMessages(null);
        mDate = null;
    }

    /**
     * Does nothing without a listener; otherwise onRequestTime is called on the executor thread,
     * after any earlier init has run, because the executor has a single thread.
     */
    public void requestTime() {
        if (mNTPListener == null) {
            return;
        }

        singleExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Date now = TrueTime.now();
                mNTPListener.onRequestTime(now);
            }
        });
    }
}
