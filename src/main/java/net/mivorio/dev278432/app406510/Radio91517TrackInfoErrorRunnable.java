/*
 * Handles a failed track-info lookup on Radio91517 by showing a long toast; it leaves every track
 * field unchanged.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91517TrackInfoErrorRunnable implements Runnable {
    final Radio91517 radio;

    Radio91517TrackInfoErrorRunnable(Radio91517 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
