/*
 * Reports a failed track-info lookup by removing dialog 3 from Radio77677 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77677TrackInfoErrorRunnable implements Runnable {
    final Radio77677 radio;

    Radio77677TrackInfoErrorRunnable(Radio77677 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
