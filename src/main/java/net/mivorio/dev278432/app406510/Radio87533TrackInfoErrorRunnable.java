/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87533TrackInfoErrorRunnable implements Runnable {
	
	final Radio87533 radio;
	
	Radio87533TrackInfoErrorRunnable(Radio87533 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
