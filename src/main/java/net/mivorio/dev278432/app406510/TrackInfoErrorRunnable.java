/*
 * Runs when track info cannot be fetched: it closes the fetching-progress dialog and shows a long
 * toast with the unable-to-get-track-info message.
 */
package net.mivorio.dev278432.app406510;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio114416 activity;
    TrackInfoErrorRunnable(Radio114416 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // dialog 3 shows the fetching progress
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
