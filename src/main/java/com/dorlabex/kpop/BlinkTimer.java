/*
 * Runs a task repeatedly on the main looper: start schedules the tick 500 ms ahead, each tick runs
 * the task and reposts itself, and stop removes the pending tick.
 */
package com.dorlabex.kpop;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start and stop.
 */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing first keeps repeated starts from stacking several ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
