/*
 * Turns a finished track info query into the track info dialog by writing the activity's shared
 * track info fields, then showing it. Title and description always come from the play item;
 * artist, album and year come from the result when there is one.
 */
package net.mivorio.dev278432.app406510;

// Shows the track info dialog once the track info query has finished
final class Radio162622TrackInfoCallback implements TrackInfoCallback {
    final Radio162622 activity;
    final AudioItem playItem;

    Radio162622TrackInfoCallback(Radio162622 activity, AudioItem audioItem) {
        this.activity = activity;
        this.playItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(Radio162622.DIALOG_GET_TRACK_INFO);
        activity.clearTrackInfo();
        activity.trackInfoTitle = this.playItem.title;
        // On a null result, artist, album and year become empty strings instead of being read from
        // it.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.playItem.description;
        // The new info is shown from the top.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // This runs after every field is written, so prepareTrackInfo sees the new values.
        activity.prepareTrackInfo();
        activity.showDialog(Radio162622.DIALOG_TRACK_INFO);
    }
}
