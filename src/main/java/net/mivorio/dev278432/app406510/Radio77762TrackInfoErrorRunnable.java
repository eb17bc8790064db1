/*
 * When a lookup fails, removes dialog 3 from Radio77762 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77762TrackInfoErrorRunnable implements Runnable
{
    final Radio77762 radio;
	
	Radio77762TrackInfoErrorRunnable(Radio77762 radio)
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
