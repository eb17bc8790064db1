/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188776TrackInfoErrorRunnable implements Runnable
{
    final Radio188776 radio;

    Radio188776TrackInfoErrorRunnable(Radio188776 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
