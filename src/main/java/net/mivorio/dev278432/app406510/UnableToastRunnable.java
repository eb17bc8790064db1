/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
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

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
