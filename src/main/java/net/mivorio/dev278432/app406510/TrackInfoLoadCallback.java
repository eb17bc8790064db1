package net.mivorio.dev278432.app406510;

final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Radio140768 radio;
    final AudioItem item;

    TrackInfoLoadCallback(Radio140768 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        Radio140768.resetTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are shown blank.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Every field is assigned before applyTrackInfo runs, so it sees this item's values.
        Radio140768.applyTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio140768.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
