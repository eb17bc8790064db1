/*
 * Closes the getting-track-info dialog and shows the unable_to_get_track_info string as a long
 * toast, using the owner as the Context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188166TrackInfoErrorRunnable implements Runnable {
	final Radio188166 owner;
	Radio188166TrackInfoErrorRunnable(Radio188166 radio) {
		this.owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(Radio188166.DIALOG_GETTING_TRACK_INFO);
		// Dialog 3 is closed first.
		Toast toast = Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
