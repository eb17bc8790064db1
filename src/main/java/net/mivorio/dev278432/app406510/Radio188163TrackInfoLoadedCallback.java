/*
 * Receives looked-up track info for one audio item, replaces dialog 3 with the track-info dialog,
 * and fills its fields: title and description always come from the item, while artist, album and
 * year come from the lookup result.
 */
package net.mivorio.dev278432.app406510;

final class Radio188163TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio188163 radio;
  final AudioItem item;

  Radio188163TrackInfoLoadedCallback(final Radio188163 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year rather than leaving nulls or values from a
    // previous track.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.resetTrackInfoScroll();
    radio.showingTrackInfo = true;
    // The dialog is prepared only after all fields are set, just before it is shown.
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
