/*
 * Removes dialog 3 from Radio155239, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio155239TrackInfoErrorRunnable implements Runnable {
    final Radio155239 radio;

    Radio155239TrackInfoErrorRunnable(Radio155239 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
