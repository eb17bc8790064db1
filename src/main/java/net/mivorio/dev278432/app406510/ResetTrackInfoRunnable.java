package net.mivorio.dev278432.app406510;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class ResetTrackInfoRunnable implements Runnable {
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
  ResetTrackInfoRunnable(Radio257577 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    // Unlike in TrackInfoReady, the list state is saved here before the fields below are set.
    outer.saveListState();

    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;

    // Show the dialog:
    outer.showDialog(2);
  }
}
