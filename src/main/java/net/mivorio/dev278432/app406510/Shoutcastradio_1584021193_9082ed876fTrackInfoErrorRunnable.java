/*
 * Failure path for a track info request: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info message, leaving every track info field and dialog 2 untouched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1584021193_9082ed876fTrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1584021193_9082ed876f owner;

    Shoutcastradio_1584021193_9082ed876fTrackInfoErrorRunnable(Shoutcastradio_1584021193_9082ed876f owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
