/*
 * Drives InterstitialHelperBase through a fake subclass whose ad either shows or does not, and
 * checks at which lifecycle step the caller's action runs for each ActionTiming. Every call
 * appends a word to a shared log, so the order of the log is the order of the calls. A second test
 * sends state-changed broadcasts to the static receiver and checks the static pausedItem and
 * awaitingPause fields it updates.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private static final String P = "com.lordatra.pemanggilwaletterbaikdaninap.";

    /** A helper whose ad shows or not as told, logging what happens. */
    private static class Helper extends InterstitialHelperBase {
        /**
         * Each word is appended with a trailing space and the log is trimmed at the end, so
         * expected strings compare word by word.
         */
        final StringBuilder log = new StringBuilder();
        final int timing;
        final boolean canShow;

        Helper(int timing, boolean canShow) {
            this.timing = timing;
            this.canShow = canShow;
        }

        @Override
        protected int getState() {
            return timing;
        }

        @Override
        protected boolean prepareShow(Activity activity) {
            // The single canShow flag answers prepareShow, isLoaded and canShow alike, so an ad is
            // either fully available or not at all.
            return canShow;
        }

        @Override
        protected boolean isLoaded() {
            return canShow;
        }

        @Override
        protected boolean canShow(Activity activity) {
            // The word "show" is logged when the base class asks whether it may show, which marks
            // where the show attempt falls relative to the action.
            log.append("show ");
            return canShow;
        }

        @Override
        protected void load() {
        }
    }

    /** Shows, then pauses (p) and resumes (r) as events says, and gives back the log. */
    private static String run(int timing, boolean canShow, String events) {
        Helper helper = new Helper(timing, canShow);
        // A null activity is enough here because no override reads it.
        helper.show(null, () -> helper.log.append("action "));
        for (char event : events.toCharArray()) {
            if (event == 'p') {
                // The event word is logged before the callback runs, so an "action" right after
                // "pause" or "resume" ran inside that callback.
                helper.log.append("pause ");
                helper.onPause();
            } else {
                helper.log.append("resume ");
                helper.onResume();
            }
        }
        return helper.log.toString().trim();
    }

    @Test
    public void actionRunsAtItsTiming() {
        // For example, ON_PAUSE with "rp" gives "show resume pause action": the resume does not
        // trigger the action, and the pause does. ON_RESUME runs the action on the first resume,
        // whether or not a pause came before it.
        assertEquals("action show pause resume", run(ActionTiming.BEFORE_SHOW, true, "pr"));
        assertEquals("action show pause", run(ActionTiming.BEFORE_SHOW, false, "p"));
        assertEquals("show action pause", run(ActionTiming.AFTER_SHOW, true, "p"));
        // When the ad cannot show, ON_RESUME does not wait for a resume: the action runs right
        // after the show attempt.
        assertEquals("show action pause", run(ActionTiming.ON_RESUME, false, "p"));
        assertEquals("show resume pause action", run(ActionTiming.ON_PAUSE, true, "rp"));
        assertEquals("show pause action resume", run(ActionTiming.ON_RESUME, true, "pr"));
        assertEquals("show resume action pause", run(ActionTiming.ON_RESUME, true, "rp"));
    }

    @Test
    public void receiverKeepsItemOfFirstPauseAfterAwaitingPause() {
        Application app = RuntimeEnvironment.getApplication();
        AudioItem[] items = new AudioItem[5];
        for (int index = 0; index < items.length; index++) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = "track" + index;
            items[index] = builder.build();
        }
        // The receiver and both fields it writes are static. It is unregistered in finally so that
        // it does not catch broadcasts from later tests.
        InterstitialHelperBase.registerReceiver(app);
        try {
            // A Paused state records its item only while awaitingPause is set.
            InterstitialHelperBase.awaitingPause = true;
            // A missing or unknown state is ignored, with no crash.
            String[] states = {"Playing", null, "Unknown", "Paused", "Paused"};
            for (int index = 0; index < items.length; index++) {
                app.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(P + "extra.STATE", states[index])
                        .putExtra(P + "extra.CURRENT_ITEM", items[index]));
            }
            // The broadcasts are queued on the main looper. Idling it delivers all five, in order,
            // before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            // items[3] carries the first Paused state. That state clears awaitingPause, so the
            // second Paused, at items[4], does not replace it.
            assertEquals(items[3], InterstitialHelperBase.pausedItem);
            assertFalse(InterstitialHelperBase.awaitingPause);
        } finally {
            InterstitialHelperBase.unregisterReceiver(app);
        }
    }
}
