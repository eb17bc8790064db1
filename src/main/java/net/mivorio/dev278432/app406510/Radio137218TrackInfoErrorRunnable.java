/*
 * Removes dialog 3 from Radio137218 and shows a long toast saying the track info could not be got.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio137218TrackInfoErrorRunnable implements Runnable {
	final Radio137218 radio;

	Radio137218TrackInfoErrorRunnable(Radio137218 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
