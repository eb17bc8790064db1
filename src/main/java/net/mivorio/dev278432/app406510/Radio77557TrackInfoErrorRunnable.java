/*
 * Handles a failed track info lookup on a Radio77557. It removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77557TrackInfoErrorRunnable
    implements Runnable
{

    Radio77557TrackInfoErrorRunnable(Radio77557 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77557 radio;
}
