/*
 * Removes dialog 3 from Radio140623 and shows a long toast saying the track info could not be
 * retrieved.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio140623TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run() {
outer.removeDialog(3);
Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

	final Radio140623 outer;

    Radio140623TrackInfoErrorRunnable(Radio140623 outer) {
		this.outer = outer;
    }
}
