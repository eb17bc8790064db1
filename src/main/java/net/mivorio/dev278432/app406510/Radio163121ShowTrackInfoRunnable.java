/*
 * Runnable that, when run, swaps Radio163121's DIALOG_PROGRESS for DIALOG_TRACK_INFO. It first
 * calls clearTrackInfoState and prepareTrackInfoDialog, then fills the fields from the item's
 * title and description with artist, album, year and shoutcast left blank, and resets the scroll.
 * It sets showingTrackInfo before showing the dialog.
 */
package net.mivorio.dev278432.app406510;

// Inner class (and anonymous implementation of runnable)
final class Radio163121ShowTrackInfoRunnable implements Runnable {
  final Radio163121  _outer;
  final AudioItem    item;

  Radio163121ShowTrackInfoRunnable (final Radio163121  outer,
                  final AudioItem    item) {
    _outer = outer;
    this.item = item;
  }

  @Override
  public final void run () {
    _outer.removeDialog (Radio163121.DIALOG_PROGRESS);
    _outer.clearTrackInfoState ();
    _outer.prepareTrackInfoDialog ();
    _outer.trackInfoTitle = item.title;
    _outer.trackInfoArtist = "";
    _outer.trackInfoAlbum = "";
    _outer.trackInfoYear = "";
    _outer.trackInfoShoutcast = "";
    _outer.trackInfoDescription = item.description;
    _outer.resetTrackInfoScroll ();
    _outer.showingTrackInfo = true;
    _outer.showDialog (Radio163121.DIALOG_TRACK_INFO);
  }
}
