/*
 * Repeats a caller's Runnable on the main thread every half second: start() posts a loop that runs
 * the tick and reposts itself, and stop() removes the pending post.
 */
package com.mivorio.dev452380.app456450;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class BlinkController {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Set by start, so a second start does not post a second loop.
     */
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after the tick, so each period is counted from the tick's end.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts blinking; does nothing while it already blinks. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
