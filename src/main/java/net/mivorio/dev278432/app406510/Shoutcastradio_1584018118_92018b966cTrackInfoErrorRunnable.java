/*
 * Handles a failed track-info lookup: removes dialog 3 from the activity and shows the
 * unable_to_get_track_info string in a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1584018118_92018b966cTrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1584018118_92018b966c radio;

	Shoutcastradio_1584018118_92018b966cTrackInfoErrorRunnable(Shoutcastradio_1584018118_92018b966c activity)
	{
		this.radio = activity;
	}

	@Override
	public final void run()
	{	
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
