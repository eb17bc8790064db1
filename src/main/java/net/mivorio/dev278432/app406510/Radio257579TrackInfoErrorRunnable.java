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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
