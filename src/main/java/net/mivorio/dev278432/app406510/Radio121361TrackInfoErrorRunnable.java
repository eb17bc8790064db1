/*
 * Runs when a track info lookup fails. It closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message in place of the details.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio121361TrackInfoErrorRunnable implements Runnable
{
	final Radio121361 radio;
	
	Radio121361TrackInfoErrorRunnable(Radio121361 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
