/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long Toast, with the radio as
 * Context.
 */
package net.mivorio.dev278432.app406510;

final class Radio77624TrackInfoErrorRunnable implements Runnable {
	final Radio77624 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		android.widget.Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				android.widget.Toast.LENGTH_LONG).show();
	}

	Radio77624TrackInfoErrorRunnable(final Radio77624 a) {
		super();
		this.radio = a;
	}
}
