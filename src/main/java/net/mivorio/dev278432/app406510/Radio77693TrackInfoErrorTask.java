package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Shows a toast when track info could not be retrieved
 *
 */
final class Radio77693TrackInfoErrorTask implements Runnable {

	final Radio77693 radio;

	Radio77693TrackInfoErrorTask(final Radio77693 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 and shows a long toast instead of the track info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
