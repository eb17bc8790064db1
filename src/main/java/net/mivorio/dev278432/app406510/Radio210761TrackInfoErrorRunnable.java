/*
 * Used when the track info lookup fails on Radio210761. It leaves the track info fields and the
 * showingTrackInfo flag untouched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio210761TrackInfoErrorRunnable implements Runnable {
    final Radio210761 owner;

    Radio210761TrackInfoErrorRunnable(Radio210761 owner) {
        this.owner = owner;
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
