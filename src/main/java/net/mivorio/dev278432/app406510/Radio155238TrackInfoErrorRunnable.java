package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio155238TrackInfoErrorRunnable implements Runnable {

    final Radio155238 this$0;

    Radio155238TrackInfoErrorRunnable(Radio155238 radio155238) {
        super();
        this.this$0 = radio155238;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        // Dismisses dialog 3 and shows a toast. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
