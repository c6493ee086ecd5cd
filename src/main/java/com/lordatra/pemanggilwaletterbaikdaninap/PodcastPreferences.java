/*
 * Reads the player type from the app's default shared preferences, where it is kept under the
 * PlayerType constant's name.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        // A missing key falls back to STREAM's name, so valueOf never sees null; a stored string
        // that names no PlayerType constant makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
