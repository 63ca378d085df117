/*
 * Rewinds the beep player to position zero when a play finishes, so the next start() plays the
 * whole sound again.
 */
package com.mividex.esqrscanner;

import android.media.MediaPlayer;

final class RewindOnCompletionListener implements MediaPlayer.OnCompletionListener {
    private QRScannerActivity activity;

    RewindOnCompletionListener(QRScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.seekTo(0);
    }
}
