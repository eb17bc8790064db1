/*
 * Removes dialog 3 from Radio140621 and reports in a long toast that the track info could not be
 * retrieved.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140621TrackInfoErrorRunnable implements Runnable {

    private final Radio140621 owner;

    Radio140621TrackInfoErrorRunnable(Radio140621 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
