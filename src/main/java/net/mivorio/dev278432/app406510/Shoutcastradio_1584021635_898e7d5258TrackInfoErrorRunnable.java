/*
 * Closes the dialog with ID 3 and shows a long toast saying the track info could not be fetched;
 * owner must be a Context, because Toast uses it.
 */
package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Shoutcastradio_1584021635_898e7d5258TrackInfoErrorRunnable implements Runnable {
  final Shoutcastradio_1584021635_898e7d5258 owner;

  Shoutcastradio_1584021635_898e7d5258TrackInfoErrorRunnable(Shoutcastradio_1584021635_898e7d5258 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);

    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
