package net.mivorio.dev278432.app406510;

import android.content.Context;

/**
 * The stations' playback preferences.
 */
public class PodcastPreferences {
    /** The stations stream every track; the app offers no other player type to choose. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
