/*
 * Failure path for track info: closes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio87531TrackInfoErrorRunnable
  implements Runnable
{
  /**
   * Also the Context given to the toast.
   */
  final Radio87531 radio;

  Radio87531TrackInfoErrorRunnable(Radio87531 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
