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
        // Duration 1 is Toast.LENGTH_LONG, and dialog 3 is removed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio77557 radio;
}
