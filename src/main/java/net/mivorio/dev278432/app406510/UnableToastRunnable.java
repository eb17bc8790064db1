package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class UnableToastRunnable implements Runnable
{
	final Radio86592 outer;

	UnableToastRunnable(final Radio86592 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		// The literal 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
