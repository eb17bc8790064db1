/*
 * Writes one item's lookup result into the radio's track info fields, refreshes now-playing, and
 * shows dialog 2 after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio241081TrackInfoCallback implements TrackInfoCallback {
    final Radio241081 radio;
    final AudioItem item;

    Radio241081TrackInfoCallback(Radio241081 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // Runs before any field is assigned, so every field written below holds this item's value
        // when updateNowPlaying runs.
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo gives empty artist, album and year instead of stopping; title and
        // description are taken from the item in both cases.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateNowPlaying();
        this.radio.showingTrackInfo = true;
        // saveListScroll comes after the flag is set and right before the dialog is shown.
        this.radio.saveListScroll();
        this.radio.showDialog(2);
    }
}
