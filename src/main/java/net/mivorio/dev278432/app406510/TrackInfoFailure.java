package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Closes the wait dialog and reports that the track info could not be fetched.
 */
final class TrackInfoFailure implements Runnable {
    final Radio77426 radio;

    TrackInfoFailure(Radio77426 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A Toast is shown, so this must run on a thread with a Looper, such as the main thread.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
