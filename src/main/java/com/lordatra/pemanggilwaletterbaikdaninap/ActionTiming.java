/*
 * Holds the int codes that choose when a pending action runs relative to an interstitial. They are
 * plain constants from 0 to 3, not an enum, so callers compare them with ==.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

/**
 * When an InterstitialHelperBase runs its pending action, relative to the interstitial it shows.
 */
public final class ActionTiming {
    /** The action runs before the interstitial is shown. */
    public static final int BEFORE_SHOW = 0;
    /** The action runs once the interstitial has been shown, or at once when none can show. */
    public static final int AFTER_SHOW = 1;
    /** The action runs when the activity pauses. */
    public static final int ON_PAUSE = 2;
    /** The action runs at whichever of pause and resume comes first. */
    public static final int ON_RESUME = 3;

    /**
     * Private so that the class is never instantiated.
     */
    private ActionTiming() {
    }
}
