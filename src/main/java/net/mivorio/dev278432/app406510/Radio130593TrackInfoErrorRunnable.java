/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched. No track-info
 * fields are touched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio130593TrackInfoErrorRunnable implements Runnable {
    final Radio130593 radio;

    Radio130593TrackInfoErrorRunnable(Radio130593 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
