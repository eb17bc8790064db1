/*
 * Failure handler for Radio91512: closes dialog 3, then shows a long toast reporting that the
 * track info was unavailable.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91512TrackInfoErrorRunnable implements Runnable {
  final Radio91512 radio;
  
  Radio91512TrackInfoErrorRunnable(Radio91512 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
