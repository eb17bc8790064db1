package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Radio91513TrackInfoErrorRunnable implements Runnable {
    final Radio91513 radio;
    
    Radio91513TrackInfoErrorRunnable(Radio91513 radio) { this.radio = radio; }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
