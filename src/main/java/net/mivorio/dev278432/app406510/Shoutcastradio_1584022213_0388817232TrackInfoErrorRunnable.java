/*
 * Handles a failed track-info lookup: removes dialog 3 from the owner activity and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1584022213_0388817232TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1584022213_0388817232 owner;
	Shoutcastradio_1584022213_0388817232TrackInfoErrorRunnable(final Shoutcastradio_1584022213_0388817232 activity) {
		owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
