package net.mivorio.dev278432.app406510;

final class Radio188165$16 implements TrackInfoCallback {

    final AudioItem item;
    final Radio188165 radio;

    /**
     * A null trackInfo leaves artist, song and album empty, so only the title and URL are filled.
     * infoAvailable is set before the views refresh and dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio188165.resetTrackState(radio);
        radio.infoTitle = this.item.title;
        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoSong = trackInfo.song;
            radio.infoAlbum = trackInfo.album;
        } else {
            radio.infoArtist = "";
            radio.infoSong = "";
            radio.infoAlbum = "";
        }
        radio.infoDetails = "";
        radio.infoUrl = this.item.url;
        Radio188165.updateDisplay(radio);
        radio.infoAvailable = true;
        Radio188165.refreshViews(radio);
        radio.showDialog(2);
    }

    Radio188165$16(final Radio188165 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
