/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * obtained; as a Runnable it can be posted to run later.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188163TrackInfoFailedRunnable implements Runnable {
  final Radio188163 radio;

  Radio188163TrackInfoFailedRunnable(final Radio188163 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
