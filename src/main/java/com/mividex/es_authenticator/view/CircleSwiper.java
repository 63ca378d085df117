/*
 * Draws a ring and a filled wedge that grows clockwise from the top as progress goes from 0 to
 * 100. An ObjectAnimator drives the progress linearly through the public setCurrentProgress
 * setter, which it finds by property name, and each update redraws the view. Appearance, timing,
 * start progress and listeners can be changed from outside only through ParameterSetter.set, which
 * stores them and then calls refresh to push them into the paints and the animator. On each repeat
 * or end the progress returns to 0 before the state listener is told.
 */
package com.mividex.es_authenticator.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class CircleSwiper extends View {
    private static final int DEFAULT_COLOR = Color.BLUE;
    private static final int DEFAULT_STROKE_WIDTH = 5;//dp
    private static final int DEFAULT_CIRCLE_PADDING = 3;//dp
    private static final int DEFAULT_DURATION = 5 * 1000;//ms
    /**
     * Value for repeatCount that refresh maps to ValueAnimator.INFINITE.
     */
    private static final int INFINITY = -1;

    private Paint outerPaint, swiperPaint;
    private @ColorInt
    int color = DEFAULT_COLOR;
    private int circlePadding = DEFAULT_CIRCLE_PADDING;//dp
    private int strokeWidth = DEFAULT_STROKE_WIDTH;//dp
    private long duration = DEFAULT_DURATION;//ms
    private int repeatCount = INFINITY;
    /**
     * Progress in percent, from 0 to 100; it sets the wedge's sweep angle.
     */
    private float currentProgress = 0;

    private OnSwiperStateListener stateListener = null;
    private OnSwipeProgressListener progressListener = null;

    /**
     * Animates the currentProgress property from 0 to 100 by calling setCurrentProgress; refresh
     * sets its values, interpolator, duration and repeat count again on each configuration.
     */
    private final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(this, "currentProgress", 0, 100);

    public CircleSwiper(Context context) {
        super(context);
        initPaint();
    }

    public CircleSwiper(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public CircleSwiper(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        swiperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Progress is set back to 0 on repeat and end before the state listener runs. Both
        // cancel() and end() reach onAnimationEnd.
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setCurrentProgress(0);
                if (stateListener != null) {
                    stateListener.onEnd(CircleSwiper.this);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                setCurrentProgress(0);
                if (stateListener != null) {
                    stateListener.onRepeat(CircleSwiper.this);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (stateListener != null) {
                    stateListener.onStart(CircleSwiper.this);
                }
            }
        });
        refresh();
    }

    private void refresh() {
        outerPaint.setColor(color);
        outerPaint.setStyle(Paint.Style.STROKE);
        // Stroke width is held in dp and converted to pixels here; the wedge paint fills and needs
        // no width.
        outerPaint.setStrokeWidth(DensityUtils.dip2px(getContext(), strokeWidth));


        swiperPaint.setColor(color);
        swiperPaint.setStyle(Paint.Style.FILL);

        progressAnimator.setFloatValues(0, 100);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setRepeatCount(repeatCount == INFINITY ? ValueAnimator.INFINITE : repeatCount);
        progressAnimator.setDuration(duration);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOuterCircle(canvas);
        drawSwiper(canvas);
    }

    private void drawSwiper(Canvas canvas) {
        float radius = 0;
        if (getWidth() > getHeight()) {
            radius = getHeight() * 0.5f;
        } else {
            radius = getWidth() * 0.5f;
        }

        // The wedge sits inside the ring: its radius is half the shorter side, minus stroke plus
        // padding converted from dp. On a 200 by 160 view it starts from 80 px before that inset.
        radius = radius - DensityUtils.dip2px(getContext(), strokeWidth + circlePadding);

        RectF rectF = new RectF(getWidth() * 0.5f - radius, getHeight() * 0.5f - radius, getWidth() * 0.5f + radius, getHeight() * 0.5f + radius);

        // Starts at -90 degrees, the top, and sweeps progress times 3.6 degrees, so progress 25
        // gives a 90-degree quarter; useCenter true makes it a pie slice.
        canvas.drawArc(rectF, -90, currentProgress * 360 / 100, true, swiperPaint);
    }

    private void drawOuterCircle(Canvas canvas) {
        float radius = 0;
        if (getWidth() > getHeight()) {
            radius = getHeight() * 0.5f;
        } else {
            radius = getWidth() * 0.5f;
        }
        // Half the stroke is subtracted because a stroke is centred on its path; this keeps the
        // ring inside the view bounds.
        radius = radius - DensityUtils.dip2px(getContext(), strokeWidth) * 0.5f;
        canvas.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, radius, outerPaint);
    }

    public void start() {
        // Does nothing while the animator is already started or running.
        if (progressAnimator.isRunning() || progressAnimator.isStarted()) {
            return;
        }
        // Seeks to the play time that matches the stored progress so the animation resumes there.
        // With 30000 ms and progress 40 it seeks to 12000 ms.
        progressAnimator.setCurrentPlayTime((long) (duration * currentProgress * 0.01));
        progressAnimator.start();
    }

    public void stop() {
        // cancel() stops without jumping to 100, but it still triggers onAnimationEnd, so progress
        // is reset to 0 and onEnd is reported.
        if (progressAnimator.isStarted() || progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    public void end() {
        // end() jumps to the final value 100, then onAnimationEnd resets progress to 0 and reports
        // onEnd.
        if (progressAnimator.isStarted() || progressAnimator.isRunning()) {
            progressAnimator.end();
        }
    }

    public boolean isStarted() {
        return progressAnimator.isStarted() || progressAnimator.isRunning();
    }

    /**
     * These private setters only store values; ParameterSetter.set calls them and then runs
     * refresh to apply them.
     */
    private void setColor(@ColorInt int color) {
        this.color = color;
    }

    private void setCirclePadding(int circlePadding) {
        this.circlePadding = circlePadding;
    }

    private void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public long getDuration() {
        return duration;
    }

    private void setDuration(long duration) {
        this.duration = duration;
    }

    private void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    // also driven by progressAnimator through the "currentProgress" property name
    public void setCurrentProgress(float currentProgress) {
        this.currentProgress = currentProgress;
        // The progress listener sees every animated value and each reset to 0; invalidate
        // schedules onDraw with the new sweep.
        if (this.progressListener != null) {
            progressListener.onProgress(currentProgress);
        }
        invalidate();
    }

    private void setStartProgress(float currentProgress) {
        // Unlike setCurrentProgress, this checks that the value lies in 0 to 100 and only stores
        // it, with no listener call or redraw until set() invalidates.
        if (currentProgress < 0 || currentProgress > 100) {
            throw new IllegalArgumentException("进度只能在0到100之间");
        }
        this.currentProgress = currentProgress;
    }

    private void setOnSwiperStateListener(OnSwiperStateListener listener) {
        this.stateListener = listener;
    }

    private void setOnSwipeProgressListener(OnSwipeProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * onStart, onRepeat and onEnd are passed on from the animator listener added in initPaint.
     */
    public interface OnSwiperStateListener {
        void onStart(CircleSwiper swiper);

        void onRepeat(CircleSwiper swiper);

        void onEnd(CircleSwiper swiper);
    }

    public interface OnSwipeProgressListener {
        void onProgress(float progress);
    }

    /**
     * Builder holding a full configuration with the same defaults as the view. It can be changed
     * and applied again, and set() copies every field, so a null listener removes the one
     * installed.
     */
    public static class ParameterSetter {
        private @ColorInt
        int color = DEFAULT_COLOR;
        private int circlePadding = DEFAULT_CIRCLE_PADDING;//dp
        private int strokeWidth = DEFAULT_STROKE_WIDTH;//dp
        private long duration = DEFAULT_DURATION;//ms
        private float startProgress = 0;
        private int repeatCount = INFINITY;

        private OnSwiperStateListener stateListener;
        private OnSwipeProgressListener progressListener;

        public ParameterSetter setColor(@ColorInt int color) {
            this.color = color;
            return this;
        }

        public ParameterSetter setCirclePadding(int circlePadding) {
            this.circlePadding = circlePadding;
            return this;
        }

        public ParameterSetter setStrokeWidth(int strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public ParameterSetter setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public ParameterSetter setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public ParameterSetter setStartProgress(float startProgress) {
            this.startProgress = startProgress;
            return this;
        }

        public ParameterSetter setOnSwiperStateListener(OnSwiperStateListener listener) {
            this.stateListener = listener;
            return this;
        }

        public ParameterSetter setOnSwipeProgressListener(OnSwipeProgressListener onSwipeProgressListener) {
            this.progressListener = onSwipeProgressListener;
            return this;
        }


        public void set(CircleSwiper swiper) {
            swiper.setColor(color);
            swiper.setCirclePadding(circlePadding);
            swiper.setStrokeWidth(strokeWidth);
            swiper.setDuration(duration);
            swiper.setRepeatCount(repeatCount);
            swiper.setStartProgress(startProgress);
            swiper.setOnSwiperStateListener(stateListener);
            swiper.setOnSwipeProgressListener(progressListener);
            swiper.refresh();
            swiper.invalidate();
        }
    }
}
