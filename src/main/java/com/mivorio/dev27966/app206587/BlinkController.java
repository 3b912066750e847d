/*
 * start posts the first tick half a second ahead, and run reposts itself after each tick while
 * running is set. stop clears the flag and removes the pending post, so no tick runs after stop.
 * Calling start twice posts only once.
 */
package com.mivorio.dev27966.app206587;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop, to make a view blink. */
public final class BlinkController implements Runnable {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(this, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    }
}
