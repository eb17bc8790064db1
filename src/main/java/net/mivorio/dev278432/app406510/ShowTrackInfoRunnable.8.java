package net.mivorio.dev278432.app406510;

final class ShowTrackInfoRunnable implements
    Runnable {

  final Radio77777 activity;
  private final AudioItem item;

  ShowTrackInfoRunnable(final Radio77777 radio77777, final AudioItem item) {
    activity = radio77777;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Radio77777.resetTrackInfo(activity);
    Radio77777.refreshTrackInfoView(activity);
    // Only the item's own title and description are shown; every looked-up field stays blank.
    activity.trackInfoTitle = item.title;

    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Radio77777.updateTrackInfoView(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
