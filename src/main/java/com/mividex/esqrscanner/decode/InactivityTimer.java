/*
 * Finishes an activity once 300 seconds pass without a call to onActivity; the constructor makes
 * the first call to start the countdown. Each call cancels the pending finish and schedules a new
 * FinishListener on one daemon thread, so only the latest schedule can fire. stop cancels it and
 * shuts the executor down, after which onActivity must not be called because the executor rejects
 * new tasks.
 */
package com.mividex.esqrscanner.decode;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Finishes an activity after a period of inactivity.
 */
public class InactivityTimer {

    private final Activity activity;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
    private ScheduledFuture pendingFinish = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    private void cancelPending() {
        if (pendingFinish != null) {
            // Passing true also interrupts the finish task if it has already started running.
            pendingFinish.cancel(true);
            pendingFinish = null;
        }
    }

    /**
     * Resets the inactivity timer.
     */
    public final void onActivity() {
        cancelPending();
        pendingFinish = executor.schedule(new FinishListener(activity),
                300L,
                TimeUnit.SECONDS);
    }

    public final void stop() {
        cancelPending();
        executor.shutdown();
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        @Override
        public final Thread newThread(Runnable runnable) {
            Thread result = new Thread(runnable);
            result.setDaemon(true);
            return result;
        }
    }
}
