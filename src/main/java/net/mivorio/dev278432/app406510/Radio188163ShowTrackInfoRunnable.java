/*
 * Fills the activity's track-info fields from an audio item's own title and description alone,
 * blanking artist, album, year and stream fields, then shows the track-info dialog; as a Runnable
 * it can be posted to run later.
 */
package net.mivorio.dev278432.app406510;

final class Radio188163ShowTrackInfoRunnable implements Runnable {
  final Radio188163 radio;
  final AudioItem item;

  Radio188163ShowTrackInfoRunnable(final Radio188163 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed and old fields cleared first, so no values from an earlier track remain
    // when dialog 2 is shown.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
