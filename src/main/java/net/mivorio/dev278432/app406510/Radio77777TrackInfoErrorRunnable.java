/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio77777TrackInfoErrorRunnable implements
    Runnable {
  final Radio77777 activity;

  Radio77777TrackInfoErrorRunnable(final Radio77777 radio) {
    this.activity = radio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
