/*
 * Shows dialog 2 for one AudioItem with only title and description filled, after removing dialog
 * 3; artist, album, year and shoutcast are blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio240459ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio240459 radio;

    Radio240459ShowTrackInfoRunnable(Radio240459 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // showAdvertisement and startUpdatingTrackInfo both run before the fields are written;
        // Radio240459TrackInfoCallback calls startUpdatingTrackInfo only after
        // drawTrackInfoOverlay.
        this.radio.showAdvertisement();
        this.radio.startUpdatingTrackInfo();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        this.radio.drawTrackInfoOverlay();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
