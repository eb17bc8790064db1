/*
 * Closes dialog 3 on the given Radio140769 and shows a long toast saying that track info could not
 * be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140769TrackInfoErrorRunnable implements Runnable {

    final Radio140769 radio;

    Radio140769TrackInfoErrorRunnable(Radio140769 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
