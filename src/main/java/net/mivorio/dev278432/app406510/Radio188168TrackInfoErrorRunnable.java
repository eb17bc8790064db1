/*
 * Shows the unable_to_get_track_info string as a long toast; a Toast needs a thread with a Looper,
 * such as the main thread.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188168TrackInfoErrorRunnable implements Runnable {
    final Radio188168 radio;

    Radio188168TrackInfoErrorRunnable(Radio188168 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
