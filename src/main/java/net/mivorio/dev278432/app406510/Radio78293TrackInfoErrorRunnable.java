package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio78293TrackInfoErrorRunnable implements Runnable {
    final Radio78293 radio;

    Radio78293TrackInfoErrorRunnable(Radio78293 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
