/*
 * Callback for a Radio163121 track metadata lookup. On a result it removes the progress dialog and
 * fills the track info fields from the stored item and the TrackInfo. It then resets the scroll,
 * marks the dialog as showing, prepares it and shows DIALOG_TRACK_INFO.
 */
package net.mivorio.dev278432.app406510;

// Inner class (and anonymous implementation of info callback)
final class Radio163121TrackInfoCallback implements TrackInfoCallback {
  final Radio163121  _outer;
  final AudioItem    item;

  Radio163121TrackInfoCallback (final Radio163121  outer,
                  final AudioItem    item) {
    _outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo (TrackInfo  info) {
    _outer.removeDialog (Radio163121.DIALOG_PROGRESS);
    _outer.clearTrackInfoState ();
    _outer.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, showing only the item's title and description.
    if (info != null) {
      _outer.trackInfoArtist = info.artist;
      _outer.trackInfoAlbum = info.album;
      _outer.trackInfoYear = info.year;
    } else {
      _outer.trackInfoArtist = "";
      _outer.trackInfoAlbum = "";
      _outer.trackInfoYear = "";
    }
    _outer.trackInfoShoutcast = "";
    _outer.trackInfoDescription = item.description;
    // The scroll is reset before the dialog is prepared and shown.
    _outer.resetTrackInfoScroll ();
    _outer.showingTrackInfo = true;
    _outer.prepareTrackInfoDialog ();
    _outer.showDialog (Radio163121.DIALOG_TRACK_INFO);
  }
}
