/*
 * Closes dialog 3 on Radio77674 and shows the unable_to_get_track_info message as a long toast,
 * leaving every trackInfo field unchanged.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77674TrackInfoErrorRunnable
  implements Runnable
{
  final Radio77674 radio;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Radio77674TrackInfoErrorRunnable(Radio77674 radio)
  {
    this.radio = radio;
  }
}
