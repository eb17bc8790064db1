/*
 * Failure step for a track info fetch: drops the metadata dialog and shows a long toast saying
 * track info could not be obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio86601TrackInfoFailedRunnable implements Runnable {
	private final Radio86601 radio;

	Radio86601TrackInfoFailedRunnable(Radio86601 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio86601.DIALOG_TRACK_METADATA);
		// Removes dialog 3 and shows the message.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
