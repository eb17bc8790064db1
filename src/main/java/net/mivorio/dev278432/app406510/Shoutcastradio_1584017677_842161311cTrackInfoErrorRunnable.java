/*
 * Handles a failed track-info lookup for the activity: removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

// Shoutcastradio_1584017677_842161311c
    final class Shoutcastradio_1584017677_842161311cTrackInfoErrorRunnable implements Runnable {
        final Shoutcastradio_1584017677_842161311c activity;

        Shoutcastradio_1584017677_842161311cTrackInfoErrorRunnable(final Shoutcastradio_1584017677_842161311c activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
