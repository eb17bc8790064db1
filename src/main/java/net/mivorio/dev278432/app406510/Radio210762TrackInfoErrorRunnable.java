package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio210762TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio210762 this$0;

    Radio210762TrackInfoErrorRunnable(Radio210762 radio210762) {
        this.this$0 = radio210762;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
