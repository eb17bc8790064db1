/*
 * Runs when track info can't be read: removes dialog 3 from owner and shows the
 * unable_to_get_track_info toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio188164 owner;
	
	TrackInfoFailureRunnable(Radio188164 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
