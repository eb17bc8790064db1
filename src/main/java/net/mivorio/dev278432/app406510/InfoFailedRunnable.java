/*
 * Runnable that dismisses the owner's dialog with id 3 and then shows a long toast saying the
 * track info could not be obtained.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class InfoFailedRunnable
    implements Runnable {
      InfoFailedRunnable(Radio87530 radio) {
        super();
        owner = radio;
      }

      @Override
      public final void run() {
          owner.removeDialog(3);
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    private final Radio87530 owner;
}
