/*
 * TrackInfoCallback that puts a TrackInfo result into the activity's track info fields. Title and
 * description come from the AudioItem, and artist, album and year come from the result. A null
 * result leaves those three as empty strings. Shoutcast is always cleared. The order is: remove
 * dialog 3, set the fields, refresh, set showingTrackInfo, update the UI, then show dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio86603TrackInfoCallback implements TrackInfoCallback {
    final Radio86603 activity;
    final AudioItem audioItem;

    Radio86603TrackInfoCallback(Radio86603 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.audioItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoUi();
        activity.showDialog(2);
    }
}
