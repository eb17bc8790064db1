/*
 * Failure path for track info: closes dialog 3, then shows a long toast, and leaves the track
 * fields unchanged.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio115911TrackInfoErrorRunnable
	implements Runnable
{
	final Radio115911 owner;

	Radio115911TrackInfoErrorRunnable(Radio115911 radio)
	{
		this.owner = radio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
