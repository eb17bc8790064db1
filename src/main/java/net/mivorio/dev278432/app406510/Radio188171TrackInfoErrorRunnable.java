package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188171TrackInfoErrorRunnable implements Runnable {

	final Radio188171 this$0;

	Radio188171TrackInfoErrorRunnable(Radio188171 radio188171) {
		this$0 = radio188171;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a toast in place of the track info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
