/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio128858TrackInfoErrorRunnable implements Runnable {
    final /*default*/ Radio128858 radio;

    /*default*/ Radio128858TrackInfoErrorRunnable(Radio128858 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
