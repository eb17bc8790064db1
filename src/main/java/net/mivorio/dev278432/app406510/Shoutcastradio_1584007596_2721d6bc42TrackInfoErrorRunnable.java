/*
 * Handles a failed track-info lookup: removes the GETTING_TRACK_INFO_DIALOG_ID dialog from the
 * activity and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1584007596_2721d6bc42TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1584007596_2721d6bc42 activity;
	
	Shoutcastradio_1584007596_2721d6bc42TrackInfoErrorRunnable(Shoutcastradio_1584007596_2721d6bc42 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Shoutcastradio_1584007596_2721d6bc42.GETTING_TRACK_INFO_DIALOG_ID);
		Toast m = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		m.show();
	}
}
