/*
 * Fills the activity's track info fields for one audio item from a lookup result, then redraws the
 * view and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio77777TrackInfoCallbackImpl implements
    TrackInfoCallback {

  final Radio77777 activity;
  private final AudioItem item;

  Radio77777TrackInfoCallbackImpl(final Radio77777 radio, final AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo info) {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result blanks artist, album and year, while title and description still come from the
    // item.
    if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfoView();
    activity.showingTrackInfo = true;
    activity.refreshTrackInfoView();
    activity.showDialog(2);
  }
}
