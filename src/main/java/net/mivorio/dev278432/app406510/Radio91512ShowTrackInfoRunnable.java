/*
 * Opens dialog 2 for an item without looked-up metadata. After dialog 3 is removed, title and
 * description come from the item and artist, album, year and shoutcast are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio91512ShowTrackInfoRunnable
  implements Runnable {
  final Radio91512 radio;
  final AudioItem item;

  Radio91512ShowTrackInfoRunnable(Radio91512 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.buildTrackInfoDialog();
    radio.updateTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.initTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
