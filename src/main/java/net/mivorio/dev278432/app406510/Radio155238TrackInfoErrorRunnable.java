/*
 * Failure path for a track info lookup on the Radio155238 screen. It holds only the screen and
 * never opens the track info dialog.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio155238TrackInfoErrorRunnable implements Runnable {

    final Radio155238 radio;

    Radio155238TrackInfoErrorRunnable(Radio155238 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio155238.TRACK_INFO_WAIT_DIALOG);

        // Dismisses dialog 3 and shows a toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
