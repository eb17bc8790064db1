/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio86589TrackInfoErrorRunnable implements Runnable {
    final Radio86589 activity;

    Radio86589TrackInfoErrorRunnable(Radio86589 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
