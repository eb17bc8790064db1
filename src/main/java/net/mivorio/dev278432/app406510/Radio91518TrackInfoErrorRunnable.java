/*
 * Handles a failed Radio91518 track-info lookup by showing a long toast on that activity; the
 * track-info fields stay as they were.
 */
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
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio91518 outer;
}
