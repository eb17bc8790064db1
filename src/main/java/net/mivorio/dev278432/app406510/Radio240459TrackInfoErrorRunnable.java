/*
 * Error path for the Radio240459 track info lookup: removes dialog 3 and shows a long toast, and
 * no track field changes.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio240459TrackInfoErrorRunnable implements Runnable {
    final Radio240459 radio;

    Radio240459TrackInfoErrorRunnable(Radio240459 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
