/*
 * Runnable that reports a failed track info lookup on the Radio159615 screen with a long toast. It
 * keeps only the screen and never opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio159615TrackInfoErrorRunnable implements Runnable
{
    final Radio159615 radio;

    Radio159615TrackInfoErrorRunnable(Radio159615 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the failure message is shown.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
