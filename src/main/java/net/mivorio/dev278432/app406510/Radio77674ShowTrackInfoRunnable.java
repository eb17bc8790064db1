/*
 * Removes dialog 3, stops loading and resets, then shows dialog 2 for one AudioItem with only
 * title and description, blanking the rest.
 */
package net.mivorio.dev278432.app406510;

final class Radio77674ShowTrackInfoRunnable
  implements Runnable
{
  final Radio77674 radio;
  final AudioItem item;

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Loading is stopped and state reset before any field is written, so updateTrackInfoLabels
    // runs on this item's values.
    radio.stopTrackInfoLoading();
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoLabels();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  Radio77674ShowTrackInfoRunnable(Radio77674 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
}
