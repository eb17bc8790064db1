/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Radio188167 radio;

    TrackInfoErrorToast(final Radio188167 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
