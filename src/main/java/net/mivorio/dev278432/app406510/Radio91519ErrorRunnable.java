/*
 * Removes dialog 3 from the given Radio91519 and shows a long toast with the
 * unable_to_get_track_info text.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91519ErrorRunnable implements Runnable {

    final Radio91519 radio;

    Radio91519ErrorRunnable(final Radio91519 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
