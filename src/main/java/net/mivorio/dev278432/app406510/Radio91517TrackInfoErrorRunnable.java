package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91517TrackInfoErrorRunnable implements Runnable {
    final Radio91517 this$0;

    Radio91517TrackInfoErrorRunnable(Radio91517 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
