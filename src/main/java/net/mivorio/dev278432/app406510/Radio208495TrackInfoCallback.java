package net.mivorio.dev278432.app406510;

/**
 * Fills track info for the item and shows dialog 2. A null TrackInfo clears artist, album and
 * year so values from an earlier track are not shown.
 */
final class Radio208495TrackInfoCallback implements TrackInfoCallback {
    Radio208495TrackInfoCallback(final Radio208495 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.setRequestButtonEnabled();

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.uri;

        radio.updateDescription();
        // Set only after the description is updated, and before trackRequested runs.
        radio.showingTrackInfo = true;
        radio.trackRequested();

        radio.showDialog(2);
    }

    final Radio208495 radio;

    final AudioItem item;
};
