package com.prisalix;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread at a fixed period while started (the paused-time blink). */
public class Blinker {
    private static final long PERIOD_MS = 500;

    /**
     * Bound to the main looper, so tick always runs on the main thread, whichever thread calls
     * start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposts itself after each tick, so ticks go on every PERIOD_MS until stop() removes
            // the loop.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a blinker already running starts over. */
    public void start() {
        handler.removeCallbacks(loop);
        // The first tick comes one period after start(), not at once.
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
