/*
 * Drives the scan cycle on the handler's thread, dispatching on numeric message codes and a
 * three-value state. The constructor starts the camera preview and moves from IDLE to PREVIEWING.
 * Frames reach the activity for decoding, and a success (code 4, as DecodeThread sends it) stops
 * the preview and hands the Result to the activity. quitSynchronously switches to DONE, so a later
 * restart request is ignored.
 */
package com.mividex.esqrscanner.decode;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.common.Logger;
import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for decode.
 */
public final class MessageHandler extends Handler {

    private static final String TAG = "MessageHandler";

    enum State {
        PREVIEWING, IDLE, DONE
    }

    private final QRScannerActivity activity;
    private State state;

    public MessageHandler(QRScannerActivity activity) {
        this.activity = activity;
        state = State.IDLE;

        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public final void handleMessage(Message message) {
        if (message.what == 1) {
            if (state == State.PREVIEWING) {
                // Frame requests continue only while previewing, so no more frames are asked for
                // after a success or a quit.
                CameraManager.get().requestPreviewFrame(this, 1);
            }
        } else if (message.what == 9) {
            Logger.debug(TAG, "Got restart preview message");
            restartPreviewAndDecode();
        } else if (message.what == 2) {
            Logger.debug(TAG, "Got decode decode message");
            state = State.PREVIEWING;
            // The frame bytes arrive in obj, with the width in arg1 and the height in arg2.
            activity.executeDecode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == 4) {
            Logger.debug(TAG, "Got decode succeeded message");
            CameraManager.get().stopPreview();
            state = State.IDLE;
            activity.handleDecode((Result) message.obj);
        } else if (message.what == 7) {
            Logger.debug(TAG, "Got product query message");
            String url = (String) message.obj;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivity(intent);
        }
    }

    public final void quitSynchronously() {
        state = State.DONE;
        CameraManager.get().stopPreview();
        // Drops a queued decode or success message so no decode runs and handleDecode is not
        // called after quitting.
        removeMessages(2);
        removeMessages(4);
    }

    private void restartPreviewAndDecode() {
        // Only IDLE restarts, so a repeated restart while previewing does nothing and DONE stays
        // final.
        if (state == State.IDLE) {
            state = State.PREVIEWING;
            CameraManager.get().requestPreviewFrame(this, 1);
            CameraManager.get().requestAutoFocus(this);
        }
    }
}
