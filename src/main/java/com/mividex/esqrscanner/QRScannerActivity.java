/*
 * Runs a full-screen camera scanner and returns the text of a decoded QR code to the activity that
 * started it. startForResult packs optional title, tip and title-bar extras, and onCreate builds
 * the whole view tree in code from them. The camera opens only once a drawing surface exists:
 * either in surfaceCreated, or in onResume when a pause kept the surface alive. onPause closes the
 * camera again. Preview frames go through executeDecode to the DecodeThread, and results come back
 * through handleDecode, which beeps, vibrates and finishes with RESULT_CODE_QR_DATA.
 */
package com.mividex.esqrscanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.common.Logger;
import com.mividex.esqrscanner.decode.DecodeFormats;
import com.mividex.esqrscanner.decode.DecodeThread;
import com.mividex.esqrscanner.decode.InactivityTimer;
import com.mividex.esqrscanner.decode.MessageHandler;
import com.mividex.esqrscanner.util.DensityUtil;
import com.mividex.esqrscanner.view.ViewfinderView;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Hashtable;

public class QRScannerActivity extends Activity implements SurfaceHolder.Callback {

    /**
     * Result code set when a non-empty scan is returned, so callers must test for this value
     * rather than RESULT_OK in onActivityResult.
     */
    public static final int RESULT_CODE_QR_DATA = 1811;
    public static final String EXTRA_QR_DATA = "EXTRA_QR_DATA";
    public static final String EXTRA_UI_TITLE = "EXTRA_UI_TITLE";
    public static final String EXTRA_UI_TIP = "EXTRA_UI_TIP";
    /**
     * The key text differs from the constant's name; startForResult and onCreate both use this
     * constant, so the two sides always match.
     */
    public static final String EXTRA_SETTING_TITLE_BAR = "EXTRA_NEED_TOOL_BAR";

    private static final String TAG = "QRScannerActivity";

    private static final float BEEP_VOLUME = 0.10f;

    private static final long VIBRATE_DURATION = 200L;

    /**
     * True between surfaceCreated and surfaceDestroyed; onResume reads it to decide whether to
     * open the camera at once or wait for the callback.
     */
    private boolean hasSurface;
    private boolean vibrate;
    private boolean playBeep;

    private MessageHandler handler;
    private MediaPlayer mediaPlayer;
    private InactivityTimer inactivityTimer;
    private ViewfinderView viewfinderView;
    private SurfaceView surfaceView;
    /**
     * Stays null until surfaceCreated runs, and executeDecode ignores frames while it is null.
     */
    private DecodeThread decodeThreadPool;
    /**
     * Rewinds the player after each beep so the next start() plays the sound from the beginning.
     */
    private final MediaPlayer.OnCompletionListener beepListener = new RewindOnCompletionListener(this);

    /**
     * Stacks the views in a frame: the camera preview at the bottom, the viewfinder overlay above
     * it, and the title bar added last so it draws on top. It also assigns surfaceView and
     * viewfinderView, which onCreate and onResume use, so it must run before them. A null setting
     * gives a layout with no title bar.
     */
    private View createContentView(Context context, TitleBarSetting setting) {
        // Root view
        FrameLayout root = new FrameLayout(context);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.setKeepScreenOn(true);
        root.setLayoutParams(rootParams);

        // Sub root view
        RelativeLayout subRoot = new RelativeLayout(context);
        RelativeLayout.LayoutParams subRootParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        subRoot.setLayoutParams(subRootParams);
        root.addView(subRoot);

        // Surface view
        surfaceView = new SurfaceView(context);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(frameParams);
        subRoot.addView(surfaceView);

        // ViewFinderView
        viewfinderView = new ViewfinderView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) ;
        viewfinderView.setLayoutParams(layoutParams);
        subRoot.addView(viewfinderView);

        if (setting == null) {
            return root;
        }

        ViewGroup toolbar;

        // API 21 and later use the platform Toolbar. Older versions get a horizontal LinearLayout
        // 55dp tall holding an ImageButton and a bold 18sp TextView, each with a 16dp left margin.
        // A navigation icon of -1, which is the Builder default, adds no back control, and a null
        // title adds no title view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar = new Toolbar(context);
            toolbar.setBackgroundColor(setting.getBackgroundColor());
            toolbar.setLayoutParams(new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Toolbar navigation icon
            if (setting.getNavigationIcon() != -1) {
                ((Toolbar) toolbar).setNavigationIcon(setting.getNavigationIcon());
                ((Toolbar) toolbar).setNavigationOnClickListener(new NavigationClickListener(this));
            }

            // Toolbar title
            if (setting.getTitle() != null) {
                ((Toolbar) toolbar).setTitle(setting.getTitle());
                ((Toolbar) toolbar).setTitleTextColor(setting.getTitleColor());
            }
        } else {
            toolbar = new LinearLayout(context);
            LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dpToPx(context, 55)
            );
            toolbar.setLayoutParams(toolbarParams);
            toolbar.setBackgroundColor(setting.getBackgroundColor());

            // Toolbar navigation icon
            if (setting.getNavigationIcon() != -1) {
                ImageButton back = new ImageButton(context);
                back.setImageResource(setting.getNavigationIcon());
                back.setBackgroundColor(Color.TRANSPARENT);
                back.setOnClickListener(new ToolbarBackClickListener(this));
                LinearLayout.LayoutParams backParams  = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                backParams.gravity = Gravity.CENTER_VERTICAL;
                backParams.setMargins(DensityUtil.dpToPx(context, 16), 0, 0, 0);
                toolbar.addView(back, backParams);
            }

            // Toolbar title
            if (setting.getTitle() != null) {
                TextView titleView = new TextView(context);
                titleView.setText(setting.getTitle());
                titleView.setTextColor(setting.getTitleColor());
                titleView.setTextSize(18.0f);
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                titleView.setBackgroundColor(Color.TRANSPARENT);
                LinearLayout.LayoutParams titleParams  = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                titleParams.gravity = Gravity.CENTER_VERTICAL;
                titleParams.setMargins(DensityUtil.dpToPx(context, 16), 0, 0, 0);
                toolbar.addView(titleView, titleParams);
            }
        }

        // Back to root
        root.addView(toolbar);
        return root;
    }

    /**
     * Null arguments are left out of the intent, so onCreate keeps the viewfinder's default texts
     * and shows no title bar. The setting travels as a Serializable extra.
     */
    public static void startForResult(Activity activity, int requestCode, String uiTitle, String uiTip, TitleBarSetting titleBarSetting) {
        Intent intent = new Intent(activity, QRScannerActivity.class);
        if (uiTitle != null) {
            intent.putExtra(EXTRA_UI_TITLE, uiTitle);
        }
        if (uiTip != null) {
            intent.putExtra(EXTRA_UI_TIP, uiTip);
        }
        if (titleBarSetting != null) {
            intent.putExtra(EXTRA_SETTING_TITLE_BAR, titleBarSetting);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Hands a raw preview frame and its size to the decode thread. The frame is dropped if
     * surfaceCreated has not yet created that thread.
     */
    public void executeDecode(byte[] data, int width, int height) {
        if (decodeThreadPool != null) {
            decodeThreadPool.decodeFrame(data, width, height);
        }
    }

    /**
     * Every result resets the inactivity timer and gives beep and vibrate feedback, even an empty
     * one. Empty text only shows a toast and leaves the activity open. Non-empty text is returned
     * under EXTRA_QR_DATA and the activity finishes.
     */
    public void handleDecode(Result rawResult) {
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();

        String resultString = rawResult.getText();
        if (TextUtils.isEmpty(resultString)) {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            Logger.info(TAG, "scan data = " + resultString);

            Intent resultIntent = new Intent();
            resultIntent.putExtra(EXTRA_QR_DATA, resultString);
            setResult(RESULT_CODE_QR_DATA, resultIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        // The extra is null when startForResult was given no setting, and createContentView then
        // leaves out the title bar.
        setContentView(createContentView(this, (TitleBarSetting) intent.getSerializableExtra(EXTRA_SETTING_TITLE_BAR)));

        // Set UI element
        String title = intent.getStringExtra(EXTRA_UI_TITLE);
        if (title != null) {
            viewfinderView.setLabelText(title);
        }
        String tip = intent.getStringExtra(EXTRA_UI_TIP);
        if (tip != null) {
            viewfinderView.setPromptText(tip);
        }

        // Initialises CameraManager here, before onResume and the surface callbacks call
        // CameraManager.get().
        init();

        // On API 23 and later, camera permission is requested at runtime with request code 1. The
        // request is asynchronous, so onCreate carries on without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the decode thread, if a surface came to make one, the inactivity timer made in
        // init and the beep player.
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        inactivityTimer.stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is quit and cleared so that initCamera builds a fresh MessageHandler on the
        // next resume, and then the camera is released.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here, and hand the decode
            // thread the handler that initCamera has just created.
            initCamera(surfaceHolder);
            initDecodeThreadPool();
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            // Older Android versions need the push-buffers type for a camera preview; from API 11
            // the type is set automatically and this call is ignored.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // The beep plays only in normal ringer mode, so silent and vibrate modes turn it off for
        // this resume. Vibration is switched back on at every resume.
        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // Builds the player at most once; if playBeep is false here, mediaPlayer stays null.
        initBeepSound();
        vibrate = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // nothing to do
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes camera and decode-thread setup run once per surface; surfaceDestroyed
        // clears it so a new surface sets them up again.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
            // Must follow initCamera, because the decode thread is handed the handler that
            // initCamera has just created.
            initDecodeThreadPool();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Init camera manager
     */
    private void init() {
        // Resets hasSurface so onResume waits for surfaceCreated on a fresh start.
        CameraManager.init(getApplication());
        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    /**
     * If opening the camera throws an IOException or RuntimeException, the method returns before
     * creating a handler. An existing handler is kept rather than replaced.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }
        if (handler == null) {
            handler = new MessageHandler(this);
        }
    }

    private void initDecodeThreadPool() {
        // The previous decode thread, which holds the previous handler, is stopped first.
        if (decodeThreadPool != null) {
            decodeThreadPool.shutdown();
        }
        Hashtable<DecodeHintType, Object> hints = new Hashtable<>(3);
        // Limits the decoder to the formats in DecodeFormats.QR_CODE_FORMATS.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, DecodeFormats.QR_CODE_FORMATS);
        decodeThreadPool = new DecodeThread(handler, hints);
    }

    /**
     * Loads beep.ogg from the assets into a prepared player on the music stream, and points the
     * volume keys at that stream. If an IOException occurs, mediaPlayer is set back to null and
     * scans then play no beep.
     */
    private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetManager assetMgr = this.getAssets();
            try {
                AssetFileDescriptor file = assetMgr.openFd("beep.ogg");
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                file.close();
                // Sets both channels to 0.10 of full volume.
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    private void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for VIBRATE_DURATION, which is 200 ms.
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
}
