/*
 * Runs when a track info lookup fails: it removes dialog 3, then shows a long error toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio114414TrackInfoErrorRunnable implements Runnable {
final Radio114414 radio;Radio114414TrackInfoErrorRunnable(Radio114414 rad) {
			radio = rad;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
