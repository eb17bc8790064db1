/*
 * Takes the looked-up track info for one item and swaps dialog 3 for dialog 2: title and
 * description come from the item, and artist, album and year come from the result when there is
 * one.
 */
package net.mivorio.dev278432.app406510;

final class Radio115909TrackInfoCallback implements TrackInfoCallback {
    private final Radio115909 radio;
    private final AudioItem item;

    Radio115909TrackInfoCallback(Radio115909 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;

        // A null result still shows dialog 2, with artist, album and year as empty strings instead
        // of an earlier track's values.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always cleared, even when info is present.
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoText();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDisplay();
        radio.showDialog(2);
    }
}
