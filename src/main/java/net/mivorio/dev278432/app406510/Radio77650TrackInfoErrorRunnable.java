/*
 * Drops the wait dialog and shows the unable_to_get_track_info text as a long Toast, using the
 * activity as its Context.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77650TrackInfoErrorRunnable implements Runnable {
    final Radio77650 activity;

    Radio77650TrackInfoErrorRunnable(Radio77650 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3); // track info wait dialog
        Toast.makeText(activity,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
