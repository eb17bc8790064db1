/*
 * Removes dialog 3 from Radio140622 and shows a long toast saying the track info could not be
 * retrieved.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140622TrackInfoErrorRunnable implements Runnable {

	final Radio140622 radio;

	Radio140622TrackInfoErrorRunnable (final Radio140622 thiz) {
		radio = thiz;
	}

    @Override
    public final void run () {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
