/*
 * Runnable that removes the track-info loading dialog from a Radio140768 and shows a long toast
 * saying the track info couldn't be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140768TrackInfoErrorTask implements Runnable {

    final Radio140768 radio;

    Radio140768TrackInfoErrorTask(Radio140768 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio140768.DIALOG_GET_TRACK_INFO);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
