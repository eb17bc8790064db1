/*
 * Runnable that, when run, removes Radio163121's DIALOG_PROGRESS and shows a long
 * unable_to_get_track_info toast, so a failed lookup ends without the info dialog.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

// Inner class (and anonymous implementation of runnable).
final class Radio163121TrackInfoErrorRunnable implements Runnable {
  final Radio163121  _outer;

  Radio163121TrackInfoErrorRunnable (final Radio163121  outer) {
    _outer = outer;
  }

  @Override
  public final void run () {
    _outer.removeDialog (Radio163121.DIALOG_PROGRESS);
    Toast.makeText (_outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
