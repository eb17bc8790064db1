/*
 * Applies a TrackInfo lookup to Radio91512's track fields for one item and opens dialog 2. Title
 * and description come from the item, and artist, album and year come from the lookup.
 */
package net.mivorio.dev278432.app406510;

final class Radio91512TrackInfoCallback implements TrackInfoCallback {
  final Radio91512 radio;

  final AudioItem item;

  Radio91512TrackInfoCallback(Radio91512 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.buildTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    // A null lookup leaves those three fields as empty strings.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.initTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.updateTrackInfoDialog();
    radio.showDialog(2);
  }
}
