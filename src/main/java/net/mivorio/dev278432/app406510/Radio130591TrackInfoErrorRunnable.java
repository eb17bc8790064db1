/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained,
 * using radio as the context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio130591TrackInfoErrorRunnable implements Runnable {
    final Radio130591 radio;

    Radio130591TrackInfoErrorRunnable(Radio130591 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
