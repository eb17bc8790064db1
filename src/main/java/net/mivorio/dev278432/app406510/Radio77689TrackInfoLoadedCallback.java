/*
 * Reacts to a finished track-info lookup for one AudioItem by filling Radio77689's trackInfo
 * fields and opening dialog 2. resetTrackInfoState runs before any field is written, and
 * refreshTrackInfoView runs after all six are set.
 */
package net.mivorio.dev278432.app406510;

final class Radio77689TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio77689 radio;
    final AudioItem item;

    Radio77689TrackInfoLoadedCallback(Radio77689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfoState();
        this.radio.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, while the title and description still
        // come from the item.
        if(result != null) {
            this.radio.trackInfoArtist = result.artist;
            this.radio.trackInfoAlbum = result.album;
            this.radio.trackInfoYear = result.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.refreshTrackInfoView();
        // Set before prepareTrackInfoDialog and showDialog are called.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
