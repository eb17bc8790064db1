package net.mivorio.dev278432.app406510;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Shoutcastradio_1583968907_54018f24f8TrackInfoErrorRunnable implements java.lang.Runnable {
    final /* synthetic */ Shoutcastradio_1583968907_54018f24f8 this$0;

    Shoutcastradio_1583968907_54018f24f8TrackInfoErrorRunnable(Shoutcastradio_1583968907_54018f24f8 shoutcastradio_1583968907_54018f24f8) {
        this.this$0 = shoutcastradio_1583968907_54018f24f8;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
