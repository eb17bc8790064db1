/*
 * Failure path for the Radio210762 track info lookup. It changes no track info field and leaves
 * the showingTrackInfo flag alone, touching only the dialog and the message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio210762TrackInfoErrorRunnable implements Runnable {
    final Radio210762 radio;

    Radio210762TrackInfoErrorRunnable(Radio210762 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
