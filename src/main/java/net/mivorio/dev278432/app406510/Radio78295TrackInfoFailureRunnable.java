/*
 * When run, removes dialog 3 from the Radio78295 and shows a long toast saying track info could
 * not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio78295TrackInfoFailureRunnable implements Runnable {
    final Radio78295 radio;
	
    Radio78295TrackInfoFailureRunnable (Radio78295 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
