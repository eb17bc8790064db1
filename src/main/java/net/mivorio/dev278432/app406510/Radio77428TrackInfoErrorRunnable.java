/*
 * Handles a failed track info lookup for a Radio77428. Instead of opening dialog 2, it removes
 * dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77428TrackInfoErrorRunnable implements Runnable {
        final Radio77428 radio;

        Radio77428TrackInfoErrorRunnable(Radio77428 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            this.radio.removeDialog(3);
            // Removes dialog 3 first.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
