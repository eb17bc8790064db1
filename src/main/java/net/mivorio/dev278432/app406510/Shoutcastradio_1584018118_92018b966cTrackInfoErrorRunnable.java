package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a toast. No track info dialog opens.
 */
final class Shoutcastradio_1584018118_92018b966cTrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1584018118_92018b966c this$0;

	Shoutcastradio_1584018118_92018b966cTrackInfoErrorRunnable(Shoutcastradio_1584018118_92018b966c activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{	
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
