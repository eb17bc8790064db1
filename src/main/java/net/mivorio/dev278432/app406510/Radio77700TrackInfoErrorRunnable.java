/*
 * Reports a failed lookup by removing dialog 3 from Radio77700 and showing the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77700TrackInfoErrorRunnable implements Runnable {

	private final Radio77700 radio;

	Radio77700TrackInfoErrorRunnable(Radio77700 radio) {
		this.radio = radio;
	}

    @Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
