package com.mividex.esqrscanner.camera;

/**
 * In the platform's order: Camera.CameraInfo.CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT 1.
 */
public enum CameraFacing {
    BACK,
    FRONT
}
