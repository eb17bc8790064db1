/*
 * Runs when a track info lookup fails: it removes the radio's dialog 3 and shows a long toast
 * saying track info is unavailable.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio115910TrackInfoErrorRunnable implements Runnable {
	final Radio115910 radio;

	Radio115910TrackInfoErrorRunnable(Radio115910 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
