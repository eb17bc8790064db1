/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long Toast, with the radio as
 * its Context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio240455TrackInfoErrorRunnable
		implements Runnable {
	final Radio240455 outer;

	Radio240455TrackInfoErrorRunnable(final Radio240455 radio) {
		super();
		this.outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(
				3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
