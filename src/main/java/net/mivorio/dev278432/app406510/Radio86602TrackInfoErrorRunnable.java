package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio86602TrackInfoErrorRunnable implements Runnable {
    final Radio86602 radio;

    Radio86602TrackInfoErrorRunnable(Radio86602 radio) {
        this.radio = radio;
    }

   @Override
   public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on
        // screen behind the message.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
