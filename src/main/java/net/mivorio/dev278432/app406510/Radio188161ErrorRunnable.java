/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio188161ErrorRunnable implements Runnable {

  Radio188161ErrorRunnable(Radio188161 activity) {
     this.activity = activity;
  }

  @Override
  public final void run() {
     activity.removeDialog(3);
     Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio188161 activity;
}
