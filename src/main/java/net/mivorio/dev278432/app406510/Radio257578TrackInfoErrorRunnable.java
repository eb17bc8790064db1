package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio257578TrackInfoErrorRunnable implements Runnable
{
	final Radio257578 this$0;
	
	Radio257578TrackInfoErrorRunnable(Radio257578 paramRadio257578)
	{
		this$0 = paramRadio257578;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
