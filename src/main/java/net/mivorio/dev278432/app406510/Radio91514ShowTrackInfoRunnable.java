/*
 * Shows an item's own title and description in the DIALOG_SHOWTRACKINFO dialog. The
 * DIALOG_PROGRESS dialog is removed, the track fields are reset, and artist, album, year and
 * shoutcast are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio91514ShowTrackInfoRunnable implements Runnable
{
  final Radio91514 radio;
  final AudioItem item;

  Radio91514ShowTrackInfoRunnable(Radio91514 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(Radio91514.DIALOG_PROGRESS);
    this.radio.clearTrackInfo();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // updateTrackInfoFields runs after the assignments, so it reads this item's values.
    this.radio.updateTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(Radio91514.DIALOG_SHOWTRACKINFO);
  }
}
