/*
 * Runs a caller-supplied task on the main thread every INTERVAL_MILLIS while started, using one
 * self-reposting Runnable whose chain ends once running is false; start and stop are meant to be
 * called on the main thread.
 */
package com.midanor.ce;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task over and over on the main thread while started, for instance to make a view
 * blink. Starting a running controller changes nothing.
 */
public class BlinkController {

    /** Time between two runs of the task. */
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    /**
     * Checks running before each run, so a tick that is already due after stop does nothing and
     * posts nothing more.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // Reposts itself; the chain lasts only while running stays true.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every {@link #INTERVAL_MILLIS} until {@link #stop()}. */
    public void start() {
        if (!running) {
            running = true;
            // Posted, not run directly, so the first run waits until the main thread reaches it.
            handler.post(tick);
        }
    }

    /** Stops the runs; the task is not run again until the next {@link #start()}. */
    public void stop() {
        running = false;
        // Removes the pending tick; clearing running also stops a tick that was already
        // dispatched.
        handler.removeCallbacks(tick);
    }
}
