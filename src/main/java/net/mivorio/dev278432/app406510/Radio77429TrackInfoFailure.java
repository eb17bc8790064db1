/*
 * Runnable that removes dialog 3 from Radio77429 and shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77429TrackInfoFailure implements Runnable
{
    final Radio77429 activity;
    
    Radio77429TrackInfoFailure(Radio77429 radio)
    {
        this.activity = radio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
