/*
 * Finishes the given activity when it is used as a dialog cancel or click listener, or when it is
 * run as a task, such as the one InactivityTimer schedules.
 */
package com.mividex.esqrscanner.decode;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Simple listener used to exit the app in a few cases.
 */
public final class FinishListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, Runnable {

    private final Activity activity;

    public FinishListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        run();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        run();
    }

    @Override
    public final void run() {
        activity.finish();
    }

}
