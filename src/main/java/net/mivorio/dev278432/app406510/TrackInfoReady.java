package net.mivorio.dev278432.app406510;

/**
 * Fills the track info fields from the result and shows dialog 2, after removing dialog 3.
 */
final class TrackInfoReady implements TrackInfoCallback {
  /**
   * Enclosing instance.
   */
  final Radio257577 outer;
  /**
   * The item whose track info is shown.
   */
  final AudioItem item;

  /**
   * Constructs a new instance, binding any final fields.
   * @param outer   The enclosing instance.
   * @param item    The item whose track info is shown.
   */
  TrackInfoReady(Radio257577 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.resetTrackInfo();

    outer.trackInfoTitle = item.title;
    // With no track info, artist, album and year are blanked, so the dialog still shows the title
    // and description.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    // Saved after showingTrackInfo is set, so the saved state includes it.
    outer.saveListState();

    // Show the dialog:
    outer.showDialog(2);
  }
}
