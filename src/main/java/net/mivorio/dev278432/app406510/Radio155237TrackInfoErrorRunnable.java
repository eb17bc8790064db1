/*
 * Runnable that ends a track info request that cannot go on: it removes the wait dialog from the
 * radio screen and reports the failure with a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio155237TrackInfoErrorRunnable implements Runnable {

    final Radio155237 radio;

    Radio155237TrackInfoErrorRunnable(Radio155237 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio155237.DIALOG_TRACK_INFO_WAIT);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
