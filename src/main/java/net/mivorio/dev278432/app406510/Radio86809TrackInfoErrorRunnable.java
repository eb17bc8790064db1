/*
 * Reports a failed track info lookup by removing dialog 3 from the radio and showing a long toast
 * with the unable_to_get_track_info text.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio86809TrackInfoErrorRunnable implements Runnable {
	final Radio86809 radio;
	Radio86809TrackInfoErrorRunnable(final Radio86809 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
