/*
 * Runnable that reports a failed track info lookup. It removes dialog 3 on the radio, then shows a
 * long toast.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77702TrackInfoErrorTask
  implements Runnable {
  Radio77702TrackInfoErrorTask(Radio77702 radio) {
    this.radio = radio;
  }


  @Override
  public final void run() {
    radio.removeDialog(3);
    // Dialog 3 is dismissed before the message appears.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio77702 radio;
}
