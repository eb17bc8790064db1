/*
 * Handles a failed track info lookup by closing the progress dialog and showing a long toast, and
 * the track info dialog is not opened.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio155236TrackInfoErrorRunnable implements Runnable {
final Radio155236 radio;
Radio155236TrackInfoErrorRunnable(Radio155236 radio) {
    this.radio = radio;
}

@Override
public final void run() {
    radio.removeDialog(Radio155236.GET_TRACK_INFO_DIALOG);
    
    Toast.makeText(radio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
            .show();
}
}
