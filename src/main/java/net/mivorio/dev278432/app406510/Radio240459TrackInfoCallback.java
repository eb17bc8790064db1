/*
 * Takes the result of a track info lookup for one item, writes it into the radio's track fields,
 * draws the overlay and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev278432.app406510;

final class Radio240459TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Radio240459 radio;

    Radio240459TrackInfoCallback(Radio240459 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.radio.removeDialog(3);
        this.radio.showAdvertisement();
        this.radio.trackInfoTitle = item.title;
        // A null trackinfo still reaches showDialog, with artist, album and year blank; title and
        // description come from the item either way.
        if (trackinfo != null) {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.drawTrackInfoOverlay();
        this.radio.showingTrackInfo = true;
        // Called after the overlay is drawn and the flag set, which is later than in
        // Radio240459ShowTrackInfoRunnable, where it precedes every field write.
        this.radio.startUpdatingTrackInfo();
        this.radio.showDialog(2);
    }
}
