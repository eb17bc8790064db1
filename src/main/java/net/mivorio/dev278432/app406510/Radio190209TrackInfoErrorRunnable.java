/*
 * Failure path for a track info lookup: closes dialog 3 and shows a long toast, and no track info
 * field changes.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio190209TrackInfoErrorRunnable implements Runnable {
	Radio190209TrackInfoErrorRunnable(final Radio190209 radio) {
		this.radio = radio;
	}

	final Radio190209 radio;
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
