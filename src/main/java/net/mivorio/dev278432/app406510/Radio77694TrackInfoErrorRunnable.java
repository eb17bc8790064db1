/*
 * Runnable that closes dialog 3 on the given radio, then shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77694TrackInfoErrorRunnable
	implements Runnable
{
	final Radio77694 radio;

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		// Closes dialog 3, then shows the message.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio77694TrackInfoErrorRunnable(Radio77694 radio)
	{
		this.radio = radio;
	}
}
