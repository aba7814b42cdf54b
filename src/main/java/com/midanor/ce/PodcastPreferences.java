/*
 * Reads the stored player type from the default shared preferences, turning a missing or
 * unrecognised name into STREAM.
 */
package com.midanor.ce;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the app's default preferences. */
public final class PodcastPreferences {

    /** Preference key holding a {@link PlayerType} name. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The chosen player type; {@link PlayerType#STREAM} when none or an unknown one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // Matching by name over values() instead of valueOf avoids its IllegalArgumentException
        // when the stored name matches no constant, e.g. after a rename.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
