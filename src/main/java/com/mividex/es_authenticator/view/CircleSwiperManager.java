/*
 * Manages CircleSwiper views, each tied to a 30- or 60-second Period, and runs them as countdowns
 * lined up with the wall clock. add gives each view its own ParameterSetter with that period as a
 * single-pass duration and registers the manager as its state listener. start and restart move the
 * view to the current point within its period. When a view finishes, onEnd maps its duration back
 * to a Period, rewinds the view and reports onTimeUp unless endWithoutCallback has cleared the
 * shared needCallback flag.
 */
package com.mividex.es_authenticator.view;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CircleSwiperManager implements CircleSwiper.OnSwiperStateListener {
    private static final String TAG = "CircleSwiperManager";
    private Map<CircleSwiper, Period> periodMap = new HashMap<>();
    private Map<CircleSwiper, CircleSwiper.ParameterSetter> setterMap = new HashMap<>();
    /**
     * One flag shared by all swipers: endWithoutCallback clears it, and the next onEnd from any
     * swiper uses it up and sets it back.
     */
    private volatile boolean needCallback = true;


    public interface StateChangeListener {
        void onTimeUp(Period period);
    }

    public enum Period {
        _30s(30),
        _60s(60);

        public int value;//s

        Period(int value) {
            this.value = value;
        }

        /**
         * Returns null for any value other than 30 or 60.
         */
        public static Period getFromValue(int value) {
            if (value == _30s.value) {
                return _30s;
            }

            if (value == _60s.value) {
                return _60s;
            }

            return null;
        }
    }


    private StateChangeListener stateChangeListener;

    public CircleSwiperManager() {
    }

    public CircleSwiperManager(Map<Period, CircleSwiper> swipers) {
        this();
        // Null swipers are skipped.
        for (Period p : swipers.keySet()) {
            CircleSwiper swiper = swipers.get(p);
            if (swiper == null) {
                continue;
            }
            add(p, swiper);
        }
    }

    public void add(Period period, CircleSwiper swiper) {
        // A swiper that was already added keeps its first period and setter; later calls for it
        // are ignored.
        if (swiper == null || periodMap.containsKey(swiper)) {
            return;
        }

        this.periodMap.put(swiper, period);
        // A repeat count of 0 makes each run a single pass, so onEnd fires once per period.
        CircleSwiper.ParameterSetter parameterSetter = new CircleSwiper.ParameterSetter()
                .setDuration(period.value * 1000)
                .setCirclePadding(2)
                .setStrokeWidth(1)
                .setRepeatCount(0);
        setterMap.put(swiper, parameterSetter);
        parameterSetter.setOnSwiperStateListener(this).set(swiper);
    }

    @Override
    public void onStart(CircleSwiper swiper) {

    }

    @Override
    public void onRepeat(CircleSwiper swiper) {

    }

    @Override
    public void onEnd(CircleSwiper swiper) {
        long duration = swiper.getDuration();
        // A duration of 30000 ms gives 30 and maps to _30s; a duration that matches neither period
        // is ignored.
        Period period = Period.getFromValue((int) duration / 1000);

        if (period == null) {
            return;
        }

        CircleSwiper.ParameterSetter setter = setterMap.get(swiper);
        // Rewinds the view to zero through its stored setter without starting it again.
        setter.setStartProgress(0).set(swiper);
        if (needCallback) {
            if (stateChangeListener != null) {
                stateChangeListener.onTimeUp(period);
            }
        } else {
            needCallback = true;
        }
    }

    public void setStateChangeListener(StateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    public void updateColor(int color, CircleSwiper swiper) {
        CircleSwiper.ParameterSetter setter = setterMap.get(swiper);
        if (setter == null) {
            throw new IllegalArgumentException("unknown circleSwiper");
        }
        setter.setColor(color).set(swiper);
    }

    public void start(CircleSwiper swiper) {
        Period period = periodMap.get(swiper);

        if (period == null) {
            throw new IllegalArgumentException("unknown circleSwiper");
        }

        float startProgress = calculateProgress(period);

        CircleSwiper.ParameterSetter setter = setterMap.get(swiper);
        // If the swiper is already running, its start() ignores the call, though the new progress
        // has already been stored.
        setter.setStartProgress(startProgress).set(swiper);
        swiper.start();
    }

    private float calculateProgress(Period period) {
        int T = period.value * 1000;
        // Position within the current period from epoch milliseconds. With T at 30000 and a
        // remainder of 12000 the progress is 40, so every view of one period shows the same point
        // in its cycle.
        float startProgress = (float) (System.currentTimeMillis() % T) / T * 100;
        return startProgress;
    }

    public void restart(Period period) {
        Log.d(TAG, "restart period:" + period);
        for (CircleSwiper swiper : periodMap.keySet()) {
            if (periodMap.get(swiper) != period) {
                continue;
            }
            float startProgress = calculateProgress(period);
            CircleSwiper.ParameterSetter setter = setterMap.get(swiper);
            setter.setStartProgress(startProgress).set(swiper);
            swiper.start();
        }
    }

    public void restartAll() {
        restart(Period._30s);
        restart(Period._60s);
    }

    public void end(CircleSwiper swiper) {
        Period period = periodMap.get(swiper);

        if (period == null) {
            throw new IllegalArgumentException("unknown circleSwiper");
        }

        // Turns the callback on, so the onEnd caused by this end() reports onTimeUp.
        needCallback = true;
        swiper.end();
    }

    public void endWithoutCallback(CircleSwiper swiper) {
        Period period = periodMap.get(swiper);

        if (period == null) {
            throw new IllegalArgumentException("unknown circleSwiper");
        }

        Log.d(TAG, "endWithoutCallback");

        // Cleared so the onEnd caused by this end() skips onTimeUp; onEnd then sets it back.
        needCallback = false;
        swiper.end();
    }

    public void end(Period period) {
        Log.d(TAG, "end period:" + period);
        for (CircleSwiper s : periodMap.keySet()) {
            if (periodMap.get(s) != period) {
                continue;
            }
            needCallback = true;
            s.end();
        }
    }

    /**
     * Each running swiper is rewound in onEnd and reports onTimeUp, once per swiper.
     */
    public void endAll() {
        needCallback = true;
        for (CircleSwiper s : periodMap.keySet()) {
            s.end();
        }
    }

}
