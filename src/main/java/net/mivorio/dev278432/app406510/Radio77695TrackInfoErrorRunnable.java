/*
 * Removes dialog 3 from Radio77695 and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77695TrackInfoErrorRunnable implements Runnable {
	final Radio77695 radio;

	Radio77695TrackInfoErrorRunnable(Radio77695 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
