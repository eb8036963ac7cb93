/*
 * Repeats a task on the main thread every INTERVAL_MS while running. start posts tick at once,
 * tick runs the task and posts itself again, and stop clears the flag and removes the pending
 * tick, so only one Runnable and one flag are shared between the three.
 */
package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop; the screens use it
 * to blink the current time while playback is paused.
 */
public class BlinkTimer
{
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public final void run()
        {
            // A tick that is still queued when stop runs finds the flag false, so it ends the
            // chain instead of posting again.
            if (running)
            {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    public void start()
    {
        // The guard keeps a second start from adding a second tick chain, which would run the task
        // twice per interval.
        if (!running)
        {
            running = true;
            handler.post(tick);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
