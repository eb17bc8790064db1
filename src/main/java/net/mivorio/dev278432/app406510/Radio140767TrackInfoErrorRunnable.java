/*
 * Removes the DIALOG_GET_TRACK_INFO dialog from the Radio140767 activity, then shows the
 * unable_to_get_track_info string as a long toast, using that activity as the Context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140767TrackInfoErrorRunnable implements Runnable {
	final Radio140767 radio;

	Radio140767TrackInfoErrorRunnable(Radio140767 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Close the progress dialog (id 3)
		radio.removeDialog(Radio140767.DIALOG_GET_TRACK_INFO);
		// Show error
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
