/*
 * Runs on a failed track info lookup: it removes the radio's dialog 3, then shows a long toast
 * saying track info is unavailable.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio115177TrackInfoErrorRunnable implements Runnable {
    private final Radio115177 radio;

    Radio115177TrackInfoErrorRunnable(Radio115177 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
