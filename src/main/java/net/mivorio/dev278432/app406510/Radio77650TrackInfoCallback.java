/*
 * Copies a finished lookup for one item into the activity's track info fields, refreshes them and
 * swaps the wait dialog for the track info dialog.
 */
package net.mivorio.dev278432.app406510;

final class Radio77650TrackInfoCallback implements TrackInfoCallback {
    final Radio77650 activity;
    final AudioItem item;

    Radio77650TrackInfoCallback(Radio77650 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3); // track info wait dialog
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still ends in the dialog, with artist, album and year empty; title and
        // description always come from the item, never from trackInfo.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = ""; //$NON-NLS-1$
            activity.trackInfoAlbum = ""; //$NON-NLS-1$
            activity.trackInfoYear = ""; //$NON-NLS-1$
        }
        activity.trackInfoShoutcast = ""; //$NON-NLS-1$
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        // Called after refreshTrackInfo and the flag, the reverse of
        // Radio77650ShowTrackInfoRunnable, where it runs before any field is set.
        activity.prepareTrackInfo();
        activity.showDialog(2); // track info dialog
    }
}
