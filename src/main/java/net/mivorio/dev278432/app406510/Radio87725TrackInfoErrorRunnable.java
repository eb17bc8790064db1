/*
 * Error path for Radio87725: removes dialog 3, then shows a long toast saying the track info could
 * not be obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87725TrackInfoErrorRunnable implements Runnable {
    final Radio87725 activity;

    Radio87725TrackInfoErrorRunnable(Radio87725 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
