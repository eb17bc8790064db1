/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188171TrackInfoErrorRunnable implements Runnable {

	final Radio188171 radio;

	Radio188171TrackInfoErrorRunnable(Radio188171 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
