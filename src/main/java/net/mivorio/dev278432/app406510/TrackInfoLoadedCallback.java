/*
 * Receives fetched track info for an item and shows it: it closes the progress dialog, cancels the
 * idle callback, fills the activity's fields from item and result, refreshes them, then opens the
 * dialog, clearing the pending request only after filling.
 */
package net.mivorio.dev278432.app406510;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio114416 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio114416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // dialog 3 shows the fetching progress, dialog 2 the track info
        activity.removeDialog(3);
        activity.removeTrackInfoIdleCallback();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio114416.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.clearTrackInfoRequest();
        activity.showDialog(2);
    }
}
