/*
 * Handles a failed track info lookup for a Radio257579. It removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio257579TrackInfoErrorRunnable implements Runnable 
{
	final Radio257579 radio;
	
	Radio257579TrackInfoErrorRunnable(Radio257579 radio) 
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run() 
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
