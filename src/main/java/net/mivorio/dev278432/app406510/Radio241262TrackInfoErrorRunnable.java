/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio241262TrackInfoErrorRunnable implements Runnable {
    final Radio241262 radio;

    Radio241262TrackInfoErrorRunnable(Radio241262 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The Radio241262 instance is passed as the Context for the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
