package com.mividex.esqrscanner.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.mividex.esqrscanner.common.OpenCamera;

import java.io.IOException;

/**
 * Owns the camera for the scanner: opens it on a surface, runs the preview and hands single
 * preview frames to the decode handler.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private OpenCamera camera;
    private Rect framingRect;
    private boolean previewing;
    private Camera.Size previewSize;

    private CameraManager(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = CameraOpener.openCamera(-1);
            if (camera == null) {
                throw new IOException("No camera");
            }
        }
        camera.getCamera().setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
            previewing = false;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.getCamera().startPreview();
            previewSize = camera.getCamera().getParameters().getPreviewSize();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.getCamera().setOneShotPreviewCallback(null);
            camera.getCamera().stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message 2 (obj the bytes, arg1 the width, arg2
     * the height), followed by the given message, which asks for the frame after it.
     */
    public void requestPreviewFrame(final Handler handler, final int message) {
        if (camera == null || !previewing) {
            return;
        }
        camera.getCamera().setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                handler.obtainMessage(2, previewSize.width, previewSize.height, data).sendToTarget();
                handler.sendEmptyMessage(message);
            }
        });
    }

    /**
     * Focuses now and again every 1.5 s for as long as the preview runs.
     */
    public void requestAutoFocus(final Handler handler) {
        if (camera == null || !previewing) {
            return;
        }
        camera.getCamera().autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera cam) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestAutoFocus(handler);
                    }
                }, 1500);
            }
        });
    }

    /**
     * The viewfinder: a centred square, three quarters of the screen's shorter side.
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    public PlanarYUVSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVSource(data, width, height);
    }
}
