/*
 * Reads one setting from the default shared preferences. A stored value that is not a PlayerType
 * name makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev452380.app456450;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    private static final String PLAYER_TYPE = "player_type";

    /** The preferred player type, STREAM until another one is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
