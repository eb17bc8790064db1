/*
 * Reports a failed lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91515TrackInfoErrorRunnable implements Runnable {
	
	final Radio91515 owner;

	Radio91515TrackInfoErrorRunnable(Radio91515 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(0x3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
