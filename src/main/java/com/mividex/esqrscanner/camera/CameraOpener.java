package com.mividex.esqrscanner.camera;

import android.hardware.Camera;

import com.mividex.esqrscanner.common.Logger;
import com.mividex.esqrscanner.common.OpenCamera;

/**
 * Convenience class to open the requested camera, preferring a back-facing one
 * when no camera is requested explicitly.
 */
public final class CameraOpener {

    private static final String TAG = "CameraOpener";

    private CameraOpener() {
    }

    /**
     * Opens the requested camera with {@link Camera#open(int)}, if one exists.
     *
     * @param requestedCameraId camera ID of the camera to use. A negative value
     *                          means "no preference"
     * @return handle to {@link OpenCamera} that was opened
     */
    public static OpenCamera openCamera(int requestedCameraId) {
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            Logger.error(TAG, "No cameras!");
            return null;
        }

        // Only the upper bound is checked here; a negative ID means "no preference" and is
        // resolved to a real index below.
        if (requestedCameraId >= numCameras) {
            Logger.error(TAG, "Requested camera does not exist: " + requestedCameraId);
            return null;
        }

        int cameraId = requestedCameraId;
        if (requestedCameraId < 0) {
            // Select a camera if no explicit camera requested
            int index = 0;
            while (index < numCameras) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(index, cameraInfo);
                // The facing value indexes CameraFacing.values(), so the enum must declare its
                // constants in the same order as the platform's facing values.
                if (CameraFacing.values()[cameraInfo.facing] == CameraFacing.BACK) {
                    break;
                }
                index++;
            }

            // If the scan ran off the end, no back-facing camera exists; camera 0 is always valid
            // here because numCameras is at least 1.
            if (index < numCameras) {
                cameraId = index;
            } else {
                Logger.info(TAG, "No camera facing " + CameraFacing.BACK +
                        "; returning camera #0");
                cameraId = 0;
            }
        }
        Logger.info(TAG, "Opening camera #" + cameraId);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Info is read before opening so the returned handle carries the chosen camera's facing
        // and orientation.
        Camera.getCameraInfo(cameraId, cameraInfo);
        Camera camera = Camera.open(cameraId);
        // Callers must handle null: it is returned here and for the no-camera and out-of-range
        // cases above.
        if (camera == null) {
            return null;
        }
        return new OpenCamera(cameraId, camera, CameraFacing.values()[cameraInfo.facing], cameraInfo.orientation);
    }
}
