package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio130592TrackInfoErrorRunnable implements Runnable {
    
	final Radio130592 radio;

    Radio130592TrackInfoErrorRunnable(Radio130592 radio) {
    	this.radio = radio;
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the track details.
     */
    @Override
    public final void run() {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
