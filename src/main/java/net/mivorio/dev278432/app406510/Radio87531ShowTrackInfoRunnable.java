/*
 * Opens dialog 2 for an item whose metadata was not looked up. Dialog 3 is removed and the radio's
 * track fields are reset, then title and description come from the item and the other four fields
 * are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio87531ShowTrackInfoRunnable
  implements Runnable
{
  final Radio87531 radio;
  final AudioItem item;

  Radio87531ShowTrackInfoRunnable(Radio87531 radio, AudioItem item)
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
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // updateTrackInfoViews runs after every field is assigned, so it reads the values set just
    // above.
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
