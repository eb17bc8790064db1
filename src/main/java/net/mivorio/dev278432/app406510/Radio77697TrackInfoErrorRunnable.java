/*
 * Closes dialog 3 on Radio77697 and shows the unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77697TrackInfoErrorRunnable implements Runnable {
	final Radio77697 radio;

	Radio77697TrackInfoErrorRunnable(Radio77697 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
