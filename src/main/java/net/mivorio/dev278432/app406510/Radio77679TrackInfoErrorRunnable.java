/*
 * Runs when a track-info lookup fails: it removes dialog 3 from Radio77679 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77679TrackInfoErrorRunnable implements Runnable {
	
    final Radio77679 radio;

	
    Radio77679TrackInfoErrorRunnable(Radio77679 radio) {

        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
