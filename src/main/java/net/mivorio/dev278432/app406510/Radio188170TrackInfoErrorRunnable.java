package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188170TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Radio188170 this$0;

    Radio188170TrackInfoErrorRunnable(final Radio188170 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then the failure is reported with a toast.
        this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
