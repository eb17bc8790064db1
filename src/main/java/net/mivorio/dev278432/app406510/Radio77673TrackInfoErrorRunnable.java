/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long Toast with the radio as
 * Context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77673TrackInfoErrorRunnable implements Runnable {
	final Radio77673 outer;

	Radio77673TrackInfoErrorRunnable(Radio77673 radio) {
		this.outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
