/*
 * Error path for a track info request: closes dialog 3, then shows a long toast with the
 * unable-to-get-track-info string.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87534TrackInfoErrorRunnable
    implements Runnable
{

    final Radio87534 radio;

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio87534TrackInfoErrorRunnable(Radio87534 radio)
    {
        this.radio = radio;
    }
}
