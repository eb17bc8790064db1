/*
 * Runnable that removes dialog 3 from the Radio159948 activity, then shows a long toast saying
 * track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio159948TrackInfoErrorRunnable implements Runnable {
    final Radio159948 radio;

    Radio159948TrackInfoErrorRunnable(final Radio159948 radioParam) {
        radio = radioParam;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
