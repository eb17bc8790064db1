/*
 * Fills the activity's track-info fields and shows dialog 2 after removing dialog 3. Title and
 * description always come from the item, and the Shoutcast field is always blank. When trackInfo
 * is null, artist, album and year become empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio86589TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio86589 activity;
    final AudioItem item;

    Radio86589TrackInfoReadyCallback(Radio86589 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoViews();
        activity.trackTitle = item.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // The fields are all assigned before the views are refreshed, and prepareTrackInfoDialog
        // runs after the refresh.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
