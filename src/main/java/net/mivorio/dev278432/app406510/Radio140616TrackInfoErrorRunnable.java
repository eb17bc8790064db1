/*
 * Removes dialog 3 from Radio140616 and shows a long toast saying the track info could not be
 * retrieved.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140616TrackInfoErrorRunnable implements Runnable{
	final Radio140616 radio;

	Radio140616TrackInfoErrorRunnable(final Radio140616 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
