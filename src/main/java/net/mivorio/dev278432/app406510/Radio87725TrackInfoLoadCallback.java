/*
 * Receives the result of a track info lookup for one item and shows it in dialog 2 on the
 * Radio87725 activity. Title and description come from the item; artist, album and year come from
 * the lookup, or become empty strings when it is null.
 */
package net.mivorio.dev278432.app406510;

final class Radio87725TrackInfoLoadCallback implements TrackInfoCallback {
    final Radio87725 activity;
    final AudioItem item;

    Radio87725TrackInfoLoadCallback(Radio87725 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after every field above is set.
        activity.start();
        activity.showingTrackInfo = true;
        activity.showTrackInfoLayout();
        activity.showDialog(2);
    }
}
