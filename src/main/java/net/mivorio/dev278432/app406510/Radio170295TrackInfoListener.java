/*
 * Fills the owner's track fields when track info arrives and then shows the track-info dialog. The
 * metadata dialog is removed and old info cleared first. Title and description always come from
 * the AudioItem; artist, album and year come from the result, or are blank when the result is
 * null, and the shoutcast field is always blanked.
 */
package net.mivorio.dev278432.app406510;

final class Radio170295TrackInfoListener implements TrackInfoCallback {
    final Radio170295 owner;
    final AudioItem item;

    Radio170295TrackInfoListener(Radio170295 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        Radio170295 activity = owner;
        activity.removeDialog(Radio170295.DIALOG_METADATA);
        activity.clearTrackInfo();
        AudioItem currentItem = item;
        activity.trackTitle = currentItem.title;
        if (result != null) {
            activity.trackArtist = result.artist;
            activity.trackAlbum = result.album;
            activity.trackYear = result.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = currentItem.description;
        // All fields are filled before the views are updated, and showingTrackInfo is set before
        // syncPlayerUi and showDialog run.
        activity.updateTrackViews();
        activity.showingTrackInfo = true;
        activity.syncPlayerUi();
        activity.showDialog(Radio170295.DIALOG_TRACK_INFO);
    }
}
