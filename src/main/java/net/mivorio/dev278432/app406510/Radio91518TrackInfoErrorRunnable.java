package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91518TrackInfoErrorRunnable
    implements Runnable
{

    Radio91518TrackInfoErrorRunnable(Radio91518 radio)
    {
        this.outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio91518 outer;
}
