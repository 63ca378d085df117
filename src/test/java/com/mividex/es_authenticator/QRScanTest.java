/*
 * Exercises scanning a QR code from the accounts screen through QRScannerActivity and back.
 * openScanner clicks scan on MainActivity, answers the camera permission request by hand, builds
 * the scanner from the intent MainActivity started, creates its surface and takes the camera that
 * CameraManager opened. frame() builds NV21 preview buffers with a QR code drawn into the
 * luminance plane, which are pushed through the shadow camera's preview callback; the scanner's
 * result intent is then handed to MainActivity, which either starts the add-account form with
 * parsed ESOTPData or shows a dialog. Further tests cover the toolbar back arrow, messages queued
 * before a synchronous quit, a camera that only appears after a pause and resume, and teardown
 * before any surface exists.
 */
package com.mividex.es_authenticator;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mividex.authenticatorsdk.ESOTPData;
import com.mividex.authenticatorsdk.ESOTPType;
import com.mividex.esqrscanner.QRScannerActivity;
import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.common.OpenCamera;
import com.mividex.esqrscanner.decode.DecodeThread;
import com.mividex.esqrscanner.decode.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest extends KeyTestSupport {
    /**
     * An otpauth TOTP URI whose issuer, account and secret the form test expects back unchanged.
     */
    private static final String URI = "otpauth://totp/Example:alice@example.com?secret=JBFHX9CSUMMI2IFV&issuer=Example";

    private MainActivity main;
    private Intent scanIntent;
    private QRScannerActivity scanner;
    private Camera camera;

    @Before
    public void backCamera() {
        // Clearing the CameraManager singleton makes each test open its own camera, and one
        // back-facing camera is registered at index 0.
        ReflectionHelpers.setStaticField(CameraManager.class, "cameraManager", null);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the phone plays the scanner's beep (150 ms)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** From the accounts screen: add, scan, the camera permission, then the scanner with its preview. */
    private void openScanner() {
        main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.ll_scan).performClick();
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered directly with request code 1 and grant result 0,
        // PackageManager.PERMISSION_GRANTED, after which MainActivity starts the scanner for a
        // result.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        scanner = Robolectric.buildActivity(QRScannerActivity.class, scanIntent).setup().get();
        SurfaceView surface = ReflectionHelpers.getField(scanner, "surfaceView");
        scanner.surfaceCreated(surface.getHolder());
        // The camera is read from CameraManager only after surfaceCreated, the point at which the
        // test expects it to be open.
        camera = ((OpenCamera) ReflectionHelpers.getField(CameraManager.get(), "camera")).getCamera();
    }

    /**
     * NV21 holds width*height luma bytes then width*height/2 chroma bytes, e.g. 640x480 gives
     * 307200 + 153600 = 460800; chroma is set to neutral 128 and luma to white 255.
     */
    private byte[] frame(String text) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
        if (text != null) {
            // The code is drawn as a square of side min(width, height) in the top-left corner,
            // dark modules as 0; null text leaves a blank white frame.
            int side = Math.min(size.width, size.height);
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }

    @Test
    public void scanningAnOtpauthCodeOpensTheFilledForm() throws Exception {
        openScanner();
        // A blank frame first, so the scanner must go on previewing after finding nothing and
        // decode the second frame.
        shadowOf(camera).invokePreviewCallback(frame(null));
        shadowOf(camera).invokePreviewCallback(frame(URI));
        waitFor(scanner::isFinishing);
        assertEquals(QRScannerActivity.RESULT_CODE_QR_DATA, shadowOf(scanner).getResultCode());
        // The scanner's own result intent is handed back to MainActivity, which parses it and
        // starts the form for a result.
        shadowOf(main).receiveResult(scanIntent, QRScannerActivity.RESULT_CODE_QR_DATA, shadowOf(scanner).getResultIntent());
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        ESOTPData data = (ESOTPData) form.getSerializableExtra(AddAccountActivity.EXTRA_OTP_DATA);
        assertEquals("Example", data.getIssuer());
        assertEquals("alice@example.com", data.getAccount());
        assertEquals("JBFHX9CSUMMI2IFV", data.getSecret());
        assertEquals(ESOTPType.TOTP, data.getType());
    }

    @Test
    public void aCodeThatIsNoOtpUriExplainsItself() {
        openScanner();
        // A QR payload that is no otpauth URI leads to a dialog whose message carries the key
        // setup instructions.
        shadowOf(main).receiveResult(scanIntent, QRScannerActivity.RESULT_CODE_QR_DATA,
                new Intent().putExtra(QRScannerActivity.EXTRA_QR_DATA, "https://example.com"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()
                .contains("Key Setup Instructions"));
    }

    @Test
    public void backArrowCancels() {
        openScanner();
        // The toolbar is the second child of the content view's root; clicking its ImageButton
        // children hits the navigation arrow, which finishes with RESULT_CANCELED.
        ViewGroup root = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        Toolbar bar = (Toolbar) root.getChildAt(1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void aDecodeOrResultAfterQuitIsDropped() throws Exception {
        openScanner();
        MessageHandler handler = ReflectionHelpers.getField(scanner, "handler");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Two messages are queued on the scanner's handler, one with a frame and its size and one
        // with a decoded Result, before it quits synchronously.
        handler.obtainMessage(2, size.width, size.height, frame(URI)).sendToTarget();
        handler.obtainMessage(4, new Result(URI, null, null, BarcodeFormat.QR_CODE)).sendToTarget();
        handler.quitSynchronously();
        // Idling the handler's looper after the quit lets the queued messages run; the state stays
        // DONE and the scanner does not finish, so neither was acted on.
        shadowOf(handler.getLooper()).idle();
        assertEquals("DONE", ReflectionHelpers.getField(handler, "state").toString());
        assertFalse(scanner.isFinishing());
    }

    @Test
    public void aCameraThatOpensOnlyAfterThePermissionPromptStillScans() throws Exception {
        // No camera is registered at first; the DecodeThread created on this first surfaceCreated
        // is kept to check after the resume.
        ShadowCamera.clearCameraInfo();
        ActivityController<QRScannerActivity> controller = Robolectric.buildActivity(QRScannerActivity.class).setup();
        scanner = controller.get();
        SurfaceView surface = ReflectionHelpers.getField(scanner, "surfaceView");
        scanner.surfaceCreated(surface.getHolder());
        DecodeThread first = ReflectionHelpers.getField(scanner, "decodeThreadPool");
        // the prompt is answered: the camera may open, and the scanner resumes on the same surface
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        controller.pause().resume();
        // After pause and resume the first DecodeThread's executor is null, and a frame from the
        // camera opened on resume is still decoded to the full URI.
        assertNull(ReflectionHelpers.getField(first, "executor"));
        camera = ((OpenCamera) ReflectionHelpers.getField(CameraManager.get(), "camera")).getCamera();
        shadowOf(camera).invokePreviewCallback(frame(URI));
        waitFor(scanner::isFinishing);
        assertEquals(URI, shadowOf(scanner).getResultIntent().getStringExtra(QRScannerActivity.EXTRA_QR_DATA));
    }

    @Test
    public void closingTheScannerBeforeItsSurfaceCameIsClean() {
        // The whole lifecycle without surfaceCreated must run through without throwing.
        Robolectric.buildActivity(QRScannerActivity.class).setup().pause().stop().destroy();
    }
}
