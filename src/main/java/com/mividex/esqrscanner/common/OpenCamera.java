package com.mividex.esqrscanner.common;

import android.hardware.Camera;

import com.mividex.esqrscanner.camera.CameraFacing;

/**
 * An opened camera with the index, facing and orientation it was opened with.
 */
public final class OpenCamera {
    private final int index;
    private final Camera camera;
    private final CameraFacing facing;
    private final int orientation;

    public OpenCamera(int index, Camera camera, CameraFacing facing, int orientation) {
        this.index = index;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }
}
