package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Closes the owner's dialog 3 and shows a long toast, from a string resource, saying track info
 * could not be fetched.
 */
final class Radio86591TrackInfoErrorRunnable implements Runnable {
    final Radio86591 owner;

    Radio86591TrackInfoErrorRunnable(Radio86591 r) {
         owner = r;
    }

@Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
             Toast.LENGTH_LONG).show();
    }
}
