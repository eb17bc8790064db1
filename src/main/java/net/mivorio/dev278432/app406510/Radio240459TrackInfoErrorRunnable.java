package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio240459TrackInfoErrorRunnable implements Runnable {
    final Radio240459 this$0;

    Radio240459TrackInfoErrorRunnable(Radio240459 radio240459) {
        this.this$0 = radio240459;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
