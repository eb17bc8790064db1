package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio159615TrackInfoErrorRunnable implements Runnable
{
    final Radio159615 this$0;

    Radio159615TrackInfoErrorRunnable(Radio159615 pActivity)
    {
        this.this$0 = pActivity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the failure message is shown.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
