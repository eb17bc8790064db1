/*
 * Receives TrackInfo looked up for one AudioItem and shows it in the activity's track-info dialog.
 * Title and description come from the item, while artist, album and year come from the result;
 * dialog 3 is closed and the pending task is cancelled before dialog 2 opens.
 */
package net.mivorio.dev278432.app406510;

final class Radio188161TrackInfoCallback implements TrackInfoCallback {
  Radio188161TrackInfoCallback(Radio188161 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
     activity.removeDialog(3);
     activity.cancelTrackInfoTask();
     activity.trackInfoTitle = item.title;
     // With no result the fields are set to empty strings, so the dialog cannot show values left
     // over from an earlier item.
     if(trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
     } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
     }
     activity.trackInfoShoutcast = "";
     activity.trackInfoDescription = item.description;
     activity.resetTrackInfoScroll();
     activity.showingTrackInfo = true;
     activity.prepareTrackInfoDialog();
     activity.showDialog(2);
  }

  private final Radio188161 activity;
  private final AudioItem item;
}
