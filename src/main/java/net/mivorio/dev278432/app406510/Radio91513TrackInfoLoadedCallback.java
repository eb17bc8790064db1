/*
 * Handles a finished track-info lookup for one AudioItem: it closes dialog 3, resets the state,
 * copies the item's title and description plus the result's artist, album and year into
 * Radio91513, refreshes the views and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio91513TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio91513 radio;
    final AudioItem item;
    
    Radio91513TrackInfoLoadedCallback(Radio91513 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left empty.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
