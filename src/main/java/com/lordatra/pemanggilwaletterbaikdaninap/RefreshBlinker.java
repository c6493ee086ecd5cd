/*
 * Repeats an action on the looper of the thread that built the blinker. One Runnable runs the
 * action and posts itself again with a delay for as long as the running flag stays set.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.os.Handler;

/**
 * Runs an action again and again, delay milliseconds apart. The owner starts it by posting
 * runnable through handler and setting running; clearing running (and removing the callback)
 * stops it.
 */
public class RefreshBlinker {

    /**
     * Created along with the blinker, so the action runs on the thread that created it.
     */
    public final Handler handler = new Handler();
    /**
     * Read at every re-post, so a change takes effect from the next interval.
     */
    public long delay = 500;
    public boolean running;
    /**
     * Runs the action, then posts itself again while running is set.
     */
    public final Runnable runnable;

    public RefreshBlinker(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The flag is checked after the action runs, so clearing it ends the chain after
                // the run that sees it; removing the callback also cancels a run already queued.
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
