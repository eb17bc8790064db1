/*
 * Handles a failed track info lookup on a Radio77634. It removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77634TrackInfoErrorRunnable
        implements Runnable {

    Radio77634TrackInfoErrorRunnable(final Radio77634 radio) {
        this.theActivity = radio;
    }

    @Override
    public final void run() {
        theActivity.removeDialog(3);
        // A toast is shown here instead of dialog 2.
        Toast.makeText(theActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio77634 theActivity;
}
