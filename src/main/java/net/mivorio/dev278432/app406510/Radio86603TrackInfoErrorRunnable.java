/*
 * Runnable that removes dialog 3 on the activity and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio86603TrackInfoErrorRunnable implements Runnable {
    final Radio86603 activity;

    Radio86603TrackInfoErrorRunnable(Radio86603 radio) {
        this.activity = radio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
