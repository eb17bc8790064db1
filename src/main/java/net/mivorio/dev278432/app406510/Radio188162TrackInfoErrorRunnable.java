/*
 * On a failed track info lookup, removes the getting-track-info dialog and shows a long toast with
 * the unable-to-get-track-info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188162TrackInfoErrorRunnable  implements Runnable {
    private final Radio188162 radio;

    Radio188162TrackInfoErrorRunnable(final Radio188162 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(Radio188162.DIALOG_GETTING_TRACKINFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
