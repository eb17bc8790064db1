/*
 * Shows the track info dialog for one item with only its title and description. It closes dialog
 * 3, clears the old info and prepares the dialog before writing the fields, then updates them and
 * opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio124106ShowTrackInfoRunnable implements Runnable
{
  final Radio124106 radio;
  final AudioItem item;

  Radio124106ShowTrackInfoRunnable(Radio124106 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    // With no looked-up metadata on this path, artist, album, year and Shoutcast are blanked.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoFields();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
