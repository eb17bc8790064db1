/*
 * Applies a finished track info lookup for one item. It closes dialog 3 and resets the track info.
 * It fills artist, album and year from the result or blanks them on null, adds the item's title
 * and description, then updates and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio130592TrackInfoCallback implements TrackInfoCallback {
    
	final Radio130592 radio;
	
    final AudioItem audioItem;

    Radio130592TrackInfoCallback(Radio130592 radio, AudioItem audioItem) {
    	this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = this.audioItem.title;
        // A null result means no metadata, so the three fields are set to empty strings.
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
        radio.trackInfoDescription = this.audioItem.description;
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        // saveListState runs after the fields are written here, while the runnable path calls it
        // before writing them.
        radio.saveListState();
        radio.showDialog(2);
    }
}
