/*
 * Fills the radio's track info fields from the item and from the looked-up artist, album and year,
 * then shows the info dialog.
 */
package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog once the track info has been looked up.
 */
final class Radio77426TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio77426 radio;
    final AudioItem item;

    Radio77426TrackInfoLoadedCallback(Radio77426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackTitle = item.title;
        // A null lookup result still shows the dialog, with empty artist, album and year.
        if (info != null) {
            radio.trackArtist = info.artist;
            radio.trackAlbum = info.album;
            radio.trackYear = info.year;
        }
        else {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.refreshTrackInfoView();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoView();
        radio.showDialog(2);
    }
}
