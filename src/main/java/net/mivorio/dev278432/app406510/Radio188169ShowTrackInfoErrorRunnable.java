package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Helper runnable to show an error message.
 */
final class Radio188169ShowTrackInfoErrorRunnable implements Runnable
{
	/**
	 * The radio onto which to show an error message.
	 */
	final Radio188169 radio;

	/**
	 * Store our parameter.
	 *
	 * @param radio The parent radio.
	 */
	Radio188169ShowTrackInfoErrorRunnable(final Radio188169 radio)
	{
		this.radio = radio;
	}

	/**
	 * Removes the progress dialog before the toast so the progress dialog is not left on screen.
	 */
	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		radio.removeDialog(3);
		Toast.makeText(
			radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
