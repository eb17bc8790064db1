/*
 * Reports a failed track info lookup by removing the metadata dialog and then showing a long
 * toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio170532TrackInfoErrorRunnable implements Runnable {

	final Radio170532 radio;

	Radio170532TrackInfoErrorRunnable(Radio170532 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
        radio.removeDialog(Radio170532.DIALOG_METADATA);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
