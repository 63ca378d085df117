/*
 * Decodes QR codes in camera preview frames on a fixed pool of four worker threads, reusing four
 * DecodeRunnable objects keyed by their hash codes. availableIds is a free list guarded by its own
 * lock: decodeFrame takes the first free runnable, gives it the frame and submits it, and the
 * runnable puts its key back when it is done. The first successful decode sets the shared flag and
 * sends the Result to the handler with message code 4, and later successes are dropped.
 */
package com.mividex.esqrscanner.decode;

import android.os.Handler;
import android.os.Message;

import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.camera.PlanarYUVSource;
import com.mividex.esqrscanner.common.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decodes preview frames on a pool of worker threads.
 */
public class DecodeThread {

    private static final String TAG = "DecodeThread";
    private Handler handler;
    private ExecutorService executor;
    private Map<Integer, DecodeRunnable> decoders;
    private final List<Integer> availableIds;
    /**
     * Static, so it is shared by every instance; the constructor clears it, which re-arms decoding
     * for a new scan.
     */
    private static final AtomicBoolean resultFound = new AtomicBoolean(false);

    public DecodeThread(Handler handler, Hashtable hints) {
        this.handler = handler;

        executor = Executors.newFixedThreadPool(4);
        decoders = new HashMap<>();
        availableIds = new ArrayList<>();

        // Four runnables match the four pool threads, so at most four frames are decoded at once
        // and extra frames are dropped.
        for (int i = 0; i < 4; i++) {
            DecodeRunnable dr = new DecodeRunnable(hints);
            decoders.put(dr.hashCode(), dr);
            availableIds.add(dr.hashCode());
        }
        resultFound.set(false);
    }

    public final void shutdown() {
        executor.shutdownNow();
        executor = null;
    }

    public final void decodeFrame(byte[] frame, int width, int height) {
        synchronized (availableIds) {
            if (!availableIds.isEmpty() && executor != null) {
                DecodeRunnable r = decoders.get(availableIds.get(0));
                r.setFrame(frame, width, height);
                try {
                    executor.execute(r);
                } catch (Exception e) {
                    Logger.debug(TAG, "execute decodeRunnable 异常 :" + e.getMessage());
                }
                Logger.debug(TAG, "变为不可用，Runnable :" + availableIds.get(0));
                // Removing the key while still holding the lock keeps a second caller from handing
                // a new frame to a runnable that is already queued or running.
                availableIds.remove(0);
            }
        }
    }

    class DecodeRunnable implements Runnable {

        private final String TAG = DecodeRunnable.class.getSimpleName();
        private final Hashtable hints;
        private final QRCodeReader reader;
        private byte[] data;
        private int width;
        private int height;

        DecodeRunnable(Hashtable hints) {
            this.hints = hints;
            reader = new QRCodeReader();
        }

        final void setFrame(byte[] frame, int width, int height) {
            data = frame;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            byte[] data = this.data;
            int width = this.width;
            int height = this.height;
            Logger.debug(TAG, "debug time decode");
            long start = System.currentTimeMillis();
            // The camera manager wraps the raw preview bytes and size as a luminance source, which
            // the hybrid binarizer turns into the black-and-white bitmap the reader needs.
            PlanarYUVSource source = CameraManager.get().buildLuminanceSource(data, width, height);

            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
            Result rawResult = null;
            // Once any runnable has succeeded, later frames skip decoding but still return their
            // runnable to the free list below.
            if (!resultFound.get()) {
                try {
                    rawResult = reader.decode(bitmap);
                } catch (Exception e) {
                    // nothing decoded from this frame; rawResult stays null
                } finally {
                    // Resetting in finally clears the reader's state whether the decode succeeded
                    // or threw, because the same reader is reused for the next frame.
                    reader.reset();
                }
            }
            // Re-checked and set in one step after decoding so a runnable finishing with or after
            // another's success does not send a second result.
            if (rawResult != null && resultFound.compareAndSet(false, true)) {
                long end = System.currentTimeMillis();
                Logger.debug(TAG, "debug time Found barcode (" + (end - start) + " ms");
                Message message = Message.obtain(handler, 4, rawResult);
                message.sendToTarget();
            }
            synchronized (availableIds) {
                Logger.debug(TAG, "恢复可用，Runnable :" + hashCode());
                availableIds.add(hashCode());
            }
        }
    }
}
