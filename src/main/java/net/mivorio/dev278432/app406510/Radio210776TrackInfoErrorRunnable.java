/*
 * On a failed lookup, removes dialog 3 from Radio210776 and shows a long toast, leaving the track
 * fields as they were.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio210776TrackInfoErrorRunnable implements Runnable {
	final Radio210776 radio;

	Radio210776TrackInfoErrorRunnable(final Radio210776 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
