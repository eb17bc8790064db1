/*
 * Runnable that, when run, removes Radio162622's DIALOG_GET_TRACK_INFO dialog and then shows a
 * long unable_to_get_track_info toast, ending a failed lookup.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

// Reports that no track info could be retrieved
final class Radio162622TrackInfoErrorRunnable implements Runnable {
    final Radio162622 activity;

    Radio162622TrackInfoErrorRunnable(Radio162622 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Radio162622.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
