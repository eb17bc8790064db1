/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77785TrackInfoErrorRunnable implements Runnable
{
	private final Radio77785 owner;
	
	Radio77785TrackInfoErrorRunnable( Radio77785 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
