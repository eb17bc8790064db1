/*
 * Runnable that shows dialog 2 for an item with no looked-up info. It removes dialog 3, resets and
 * refreshes, fills the fields from the item and flags the info as showing.
 */
package net.mivorio.dev278432.app406510;

final class Radio77777ShowTrackInfoRunnable implements
    Runnable {

  final Radio77777 activity;
  private final AudioItem item;

  Radio77777ShowTrackInfoRunnable(final Radio77777 radio, final AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.refreshTrackInfoView();
    // Only the item's own title and description are shown; every looked-up field stays blank.
    activity.trackInfoTitle = item.title;

    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Called only after all six fields are assigned, so it sees the new values.
    activity.updateTrackInfoView();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
