package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87534TrackInfoErrorRunnable
    implements Runnable
{

    final Radio87534 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio87534TrackInfoErrorRunnable(Radio87534 radio87534_1)
    {
        this$0 = radio87534_1;
    }
}
