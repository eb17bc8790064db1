/*
 * Failure path for Radio87726: removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87726TrackInfoErrorRunnable implements Runnable {

    final Radio87726 radio;

    Radio87726TrackInfoErrorRunnable(Radio87726 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
