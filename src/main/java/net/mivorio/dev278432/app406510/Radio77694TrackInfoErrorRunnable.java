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
		// Closes dialog 3, then shows the message with duration 1, which is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
	}

	Radio77694TrackInfoErrorRunnable(Radio77694 radio)
	{
		this.radio = radio;
	}
}
