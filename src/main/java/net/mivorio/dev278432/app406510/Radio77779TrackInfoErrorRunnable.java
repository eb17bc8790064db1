/*
 * Runnable for a failed track info lookup that removes dialog 3 from the radio and then shows a
 * long error toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77779TrackInfoErrorRunnable implements Runnable {
    final Radio77779 radio;

    Radio77779TrackInfoErrorRunnable(Radio77779 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
