package net.mivorio.dev278432.app406510;

/**
 * Fills the owner's track-info fields when track info arrives and swaps the dialog with ID 3 for
 * the dialog with ID 2. The title and description always come from the AudioItem; a null result
 * only blanks the artist, album and year.
 */
final class Shoutcastradio_1584021635_898e7d5258TrackInfoCallbackImpl implements TrackInfoCallback {
  final Shoutcastradio_1584021635_898e7d5258 owner;
  final AudioItem item;

  Shoutcastradio_1584021635_898e7d5258TrackInfoCallbackImpl(Shoutcastradio_1584021635_898e7d5258 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    owner.removeDialog(3);

    owner.cancelEnsureVisible();

    owner.trackInfoTitle = item.title;
    if (result != null) {
      owner.trackInfoArtist = result.artist;
      owner.trackInfoAlbum = result.album;
      owner.trackInfoYear = result.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always blanked, because this path has no stream info.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.displayTrackInfo();
    // The flag is set after displayTrackInfo and before showDialog(2).
    owner.showingTrackInfo = true;
    owner.clearWarningFlags();

    owner.showDialog(2);
  }
}
