package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91514TrackInfoErrorRunnable extends Object implements Runnable
{
  final Radio91514 this$0;

  Radio91514TrackInfoErrorRunnable(Radio91514 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the toast is not covered by
    // it.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
