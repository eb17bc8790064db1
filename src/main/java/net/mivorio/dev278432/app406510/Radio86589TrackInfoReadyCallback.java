package net.mivorio.dev278432.app406510;

/**
 * Shows track info for one item. Title and description always come from the item itself.
 */
final class Radio86589TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio86589 activity;
    final AudioItem item;

    Radio86589TrackInfoReadyCallback(Radio86589 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        final Radio86589 radio86589 = activity;
        radio86589.removeDialog(3);
        radio86589.clearTrackInfoViews();
        radio86589.trackTitle = item.title;
        if (trackInfo != null) {
            radio86589.trackArtist = trackInfo.artist;
            radio86589.trackAlbum = trackInfo.album;
            radio86589.trackYear = trackInfo.year;
        } else {
            radio86589.trackArtist = "";
            radio86589.trackAlbum = "";
            radio86589.trackYear = "";
        }
        // The shoutcast field is always cleared on this path.
        radio86589.trackShoutcast = "";
        radio86589.trackDescription = item.description;
        radio86589.refreshTrackInfoViews();
        radio86589.showingTrackInfo = true;
        radio86589.prepareTrackInfoDialog();
        radio86589.showDialog(2);
    }
}
