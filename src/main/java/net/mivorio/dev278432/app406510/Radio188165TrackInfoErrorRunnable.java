/*
 * Shows the unable_to_get_track_info string as a long toast; building a Toast needs a thread with
 * a Looper, such as the main thread.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188165TrackInfoErrorRunnable implements Runnable {

    final Radio188165 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Closes dialog 3, then shows a toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio188165TrackInfoErrorRunnable(final Radio188165 radio) {
        this.radio = radio;
    }
}
