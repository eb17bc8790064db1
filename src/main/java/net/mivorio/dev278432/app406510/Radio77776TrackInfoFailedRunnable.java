/*
 * Removes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77776TrackInfoFailedRunnable implements Runnable {
    final Radio77776 radio;

    Radio77776TrackInfoFailedRunnable(final Radio77776 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
