/*
 * Draws the scanner overlay above the camera preview on each redraw. This covers a dim mask around
 * a viewing square inset from the camera manager's framing rectangle, four corner brackets, a scan
 * line image stepping down the square, a label above it and a prompt below it, and dots for recent
 * result points. The scan line position and the two point lists carry over between calls, and each
 * onDraw requests the next one.
 */
package com.mividex.esqrscanner.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.mividex.esqrscanner.camera.CameraManager;
import com.mividex.esqrscanner.common.BitmapLoader;
import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, as well as the scan line animation and result points.
 */
public final class ViewfinderView extends View {

    private static final int ANIMATION_DELAY = 10;
    private static final String TAG = ViewfinderView.class.getSimpleName();

    private final int maskColor;
    private final int altMaskColor;
    private final int cornerColor;
    private final int resultPointColor;
    /**
     * Points gathered for the next draw; onDraw swaps in a fresh list and keeps the old one in
     * previousResultPoints, so each set is drawn once bright and once faded.
     */
    private List possibleResultPoints;
    private List previousResultPoints;

    private Rect framingRect;
    private Rect scanLineRect;

    private int cornerLength;
    private Paint paint;
    private TextPaint textPaint;
    /**
     * Static, so every instance uses the density of whichever view was constructed last.
     */
    private static float density;
    private boolean firstDraw;
    private int scanLineY;
    private String promptText = "请扫描二维码";
    private String labelText = "扫码";
    private StaticLayout promptLayout;
    private StaticLayout labelLayout;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    private ViewfinderView(Context context, AttributeSet attrs) {
        super(context, null);

        maskColor = 0x60000000;
        altMaskColor = 0xB0000000;
        cornerColor = 0xFF54D2FF;
        resultPointColor = 0xC0FFFF00;
        firstDraw = true;
        framingRect = new Rect();

        density = context.getResources().getDisplayMetrics().density;
        // Corner arm length of 20 density-independent pixels, for example 60 px at a density of 3.
        cornerLength = (int) (20 * density);
        paint = new Paint();
        textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.create("System", Typeface.BOLD));

        possibleResultPoints = new ArrayList<ResultPoint>(5);
        scanLineRect = new Rect();

    }

    public final void setLabelText(String text){
        this.labelText = text;
    }

    public final void setPromptText(String text){
        this.promptText = text;
    }

    @Override
    public final void onDraw(Canvas canvas) {

        Rect frame = CameraManager.get().getFramingRect();
        // With no framing rectangle nothing is drawn and no further redraw is scheduled from this
        // call.
        if (frame == null) {
            return;
        }
        // The viewing square is inset 60 px on each side, so a framing rectangle from 100 to 700
        // gives 160 to 640.
        framingRect.left = frame.left + 60;
        framingRect.top = frame.top + 60;
        framingRect.right = frame.right - 60;
        framingRect.bottom = frame.bottom - 60;
        // The prompt layout is rebuilt on every draw so setPromptText takes effect; the label
        // layout is built once, so setLabelText after the first draw has no effect. Each is
        // measured at the text size it is drawn with.
        textPaint.setTextSize(density * 16.0F);
        promptLayout = new StaticLayout(promptText, textPaint, framingRect.right - framingRect.left, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        if (labelLayout == null) {
            textPaint.setTextSize(density * 20.0F);
            labelLayout = new StaticLayout(labelText, textPaint, framingRect.right - framingRect.left, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Draw the exterior (i.e. outside the framing rect) darkened
        paint.setColor(maskColor);
        // The mask is four bands, above, left, right and below the square; the +1 on the right and
        // bottom bands keeps the square's right column and bottom row unmasked.
        canvas.drawRect(0, 0, width, framingRect.top, paint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom + 1,
                paint);
        canvas.drawRect(framingRect.right + 1, framingRect.top, width,
                framingRect.bottom + 1,
                paint);
        canvas.drawRect(0, framingRect.bottom + 1, width, height,
                paint);
        // Each corner is two bars 10 px thick and cornerLength long, one horizontal and one
        // vertical, meeting at the square's corner.
        paint.setColor(cornerColor);
        // 左上
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + cornerLength,
                framingRect.top + 10,
                paint);
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left + 10,
                framingRect.top + cornerLength,
                paint);
        // 右上
        canvas.drawRect(framingRect.right - cornerLength, framingRect.top, framingRect.right,
                framingRect.top + 10,
                paint);
        canvas.drawRect(framingRect.right - 10, framingRect.top, framingRect.right,
                framingRect.top + cornerLength,
                paint);
        // 左下
        canvas.drawRect(framingRect.left, framingRect.bottom - 10, framingRect.left + cornerLength,
                framingRect.bottom,
                paint);
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerLength, framingRect.left + 10, framingRect.bottom,
                paint);
        // 右下
        canvas.drawRect(framingRect.right - cornerLength, framingRect.bottom - 10, framingRect.right,
                framingRect.bottom,
                paint);
        canvas.drawRect(framingRect.right - 10, framingRect.bottom - cornerLength, framingRect.right,
                framingRect.bottom,
                paint);
        // The scan line starts at the top on the first draw, then moves 5 px per draw and wraps to
        // the top at the bottom; with a top of 160 and a bottom of 640 it wraps on the 96th draw.
        if (firstDraw) {
            firstDraw = false;
            scanLineY = framingRect.top;
        }
        scanLineY += 5;
        if (scanLineY >= framingRect.bottom) {
            scanLineY = framingRect.top;
        }
        // The image is stretched across the square's width in an 18 px tall band starting at
        // scanLineY.
        scanLineRect.set(framingRect.left, scanLineY, framingRect.right, scanLineY + 18);
        Bitmap scanBitmap = BitmapLoader.load("es_qrcode_scan_line_blue.png");
        if (scanBitmap != null) {
            canvas.drawBitmap(scanBitmap, null, scanLineRect, paint);
        }

        // Both layouts share this paint, so its alpha is set before each is drawn: 0xf8 for the
        // label and 0x88 for the prompt.
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(density * 20.0F);
        textPaint.setAlpha(0xf8);
        textPaint.setTypeface(Typeface.create("System", Typeface.BOLD));
        // Moves the origin to the square's left edge, 30 dp above its top, where the label is
        // drawn.
        canvas.translate(framingRect.left, framingRect.top - density * 30.0F);
        labelLayout.draw(canvas);
        textPaint.setTextSize(density * 16.0F);
        textPaint.setAlpha(0x88);
        // These moves put the origin 30 dp below the square's bottom for the prompt; the last one
        // cancels the net shift so the result points below are drawn in view coordinates.
        canvas.translate(0, -framingRect.top + density * 30.0F);
        canvas.translate(0, framingRect.bottom + density * 30.0F);
        promptLayout.draw(canvas);
        canvas.translate(-framingRect.left, -framingRect.bottom - density * 30.0F);

        List<ResultPoint> currentPossible = possibleResultPoints;
        List<ResultPoint> currentLast = previousResultPoints;
        int frameLeft = framingRect.left;
        int frameTop = framingRect.top;
        // With no new points the faded set is cleared, so a point shows faded for one more draw
        // after the last draw that found points.
        if (currentPossible.isEmpty()) {
            previousResultPoints = null;
        } else {
            // A fresh list replaces the current one before it is drawn, so later additions go into
            // the new list rather than the one being iterated.
            possibleResultPoints = new ArrayList<ResultPoint>(5);
            previousResultPoints = currentPossible;
            paint.setAlpha(160);
            paint.setColor(resultPointColor);
            synchronized (currentPossible) {
                for (ResultPoint point : currentPossible) {
                    canvas.drawCircle(frameLeft + (int) (point.getX()), frameTop + (int) (point.getY()), 6.0f, paint);
                }
            }
        }
        if (currentLast != null) {
            paint.setAlpha(80);
            paint.setColor(resultPointColor);
            synchronized (currentLast) {
                float radius = 3.0f;
                for (ResultPoint point : currentLast) {
                    canvas.drawCircle(frameLeft + (int) (point.getX()), frameTop + (int) (point.getY()), radius, paint);
                }
            }
        }
        // Request another update at the animation interval, repainting only the frame area.
        postInvalidateDelayed(ANIMATION_DELAY,
                frame.left,
                frame.top,
                frame.right,
                frame.bottom);
    }
}
