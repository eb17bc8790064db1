/*
 * Reports a failed track info lookup on a Radio77427. Instead of opening dialog 2, it removes
 * dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77427TrackInfoErrorTask implements Runnable {

    Radio77427 outer;

    Radio77427TrackInfoErrorTask(Radio77427 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
