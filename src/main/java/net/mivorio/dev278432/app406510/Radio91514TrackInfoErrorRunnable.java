package net.mivorio.dev278432.app406510;

import android.widget.Toast;

final class Radio91514TrackInfoErrorRunnable implements Runnable
{
  final Radio91514 radio;

  Radio91514TrackInfoErrorRunnable(Radio91514 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio91514.DIALOG_PROGRESS);
    // Dialog 3 is removed first so the toast is not covered by it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
