/*
 * When a track info lookup fails, removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio208495TrackInfoErrorRunnable implements Runnable {
    Radio208495TrackInfoErrorRunnable(final Radio208495 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio208495 radio;
};
