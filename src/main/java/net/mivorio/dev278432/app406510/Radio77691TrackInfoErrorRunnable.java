/*
 * On a failed track-info lookup, removes dialog 3 from Radio77691 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77691TrackInfoErrorRunnable implements Runnable {

    final Radio77691 radio;

    Radio77691TrackInfoErrorRunnable(Radio77691 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
