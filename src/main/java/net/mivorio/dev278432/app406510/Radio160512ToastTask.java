/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string over the radio.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio160512ToastTask implements Runnable {
	final Radio160512 radio;
	Radio160512ToastTask(Radio160512 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
