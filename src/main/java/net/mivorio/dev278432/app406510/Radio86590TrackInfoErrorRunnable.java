package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched
 */
final class Radio86590TrackInfoErrorRunnable implements Runnable
{
	final Radio86590 radio;

	Radio86590TrackInfoErrorRunnable(Radio86590 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, as on the other result paths.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
