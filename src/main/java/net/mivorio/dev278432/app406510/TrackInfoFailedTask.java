/*
 * Runnable that removes the owner's dialog with id 3 and then shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
	// Fields
	final Radio77778 owner;

	// Methods
	TrackInfoFailedTask(Radio77778 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
