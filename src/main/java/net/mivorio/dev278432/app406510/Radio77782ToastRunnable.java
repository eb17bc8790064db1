/*
 * Closes dialog 3 on the Radio77782 activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77782ToastRunnable implements Runnable {
	final Radio77782 radio;

	Radio77782ToastRunnable(Radio77782 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
