package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.widget.Toast;

final class Radio86601TrackInfoFailedRunnable implements Runnable {
	private final Radio86601 radio;

	Radio86601TrackInfoFailedRunnable(Radio86601 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio86601.DIALOG_TRACK_METADATA);
		Context context = radio;
		int i = R.string.unable_to_get_track_info;
		// Removes dialog 3 and shows the message.
		Toast.makeText(context, i, Toast.LENGTH_LONG).show();
	}
}
