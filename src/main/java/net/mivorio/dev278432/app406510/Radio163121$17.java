package net.mivorio.dev278432.app406510;

// Inner class (and anonymous implementation of runnable)
final class Radio163121$17 implements Runnable {
  final Radio163121  _outer;
  final AudioItem    val$item;

  Radio163121$17 (final Radio163121  outer,
                  final AudioItem    item) {
    _outer = outer;
    val$item = item;
  }

  @Override
  public final void run () {
    // This path has no details, so only the title and description are filled in.
    _outer.removeDialog (3);
    Radio163121.clearTrackInfoState (_outer);
    // Here the dialog is prepared before the fields are set, unlike the details path.
    Radio163121.prepareTrackInfoDialog (_outer);
    _outer.trackInfoTitle = val$item.title;
    _outer.trackInfoArtist = "";
    _outer.trackInfoAlbum = "";
    _outer.trackInfoYear = "";
    _outer.trackInfoShoutcast = "";
    _outer.trackInfoDescription = val$item.description;
    Radio163121.updateTrackInfoViews (_outer);
    _outer.showingTrackInfo = true;
    _outer.showDialog (2);
  }
}
