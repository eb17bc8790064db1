/*
 * Handles a failed track-info lookup for the radio activity: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1583968907_54018f24f8TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1583968907_54018f24f8 radio;

    Shoutcastradio_1583968907_54018f24f8TrackInfoErrorRunnable(Shoutcastradio_1583968907_54018f24f8 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
