/*
 * Wraps the runnable so that each run, while running is set, calls it and reposts itself
 * intervalMillis later through the handler; clearing running ends the chain at its next run.
 */
package com.belvidex.songs.lasthits;

import android.os.Handler;

/**
 * Runs a runnable every intervalMillis on the creating thread while running.
 */
public class RepeatingTimer {
    final Handler handler = new Handler();
    long intervalMillis = 500L;
    volatile boolean running;
    final Runnable task;

    public RepeatingTimer(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
