/*
 * Closes the owner's metadata dialog, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio170295TrackInfoErrorRunnable implements Runnable {
    final Radio170295 owner;

    Radio170295TrackInfoErrorRunnable(Radio170295 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Radio170295.DIALOG_METADATA);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
