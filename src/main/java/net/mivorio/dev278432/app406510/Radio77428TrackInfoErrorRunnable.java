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
            // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
        }
    }
