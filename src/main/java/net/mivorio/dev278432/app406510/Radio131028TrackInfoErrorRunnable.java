/*
 * Failure path for a Radio131028 track info request: it closes dialog 3 and shows a long toast,
 * leaving every track info field unchanged.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio131028TrackInfoErrorRunnable implements Runnable {
    final Radio131028 radio;

    Radio131028TrackInfoErrorRunnable(Radio131028 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
