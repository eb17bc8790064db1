/*
 * Shows track info for one item from its title and description alone. It closes dialog 3, resets
 * the track info and calls saveListState first, then fills the fields, calls updateNowPlaying,
 * sets the flag and opens dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio130592ShowTrackInfoRunnable implements Runnable {
    
	final Radio130592 radio;
	
    final AudioItem audioItem;

    Radio130592ShowTrackInfoRunnable(Radio130592 radio, AudioItem audioItem) {
    	this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	radio.resetTrackInfo();
        radio.saveListState();
        radio.trackInfoTitle = this.audioItem.title;
        // These fields are blanked so nothing from a previous track lingers.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.audioItem.description;
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
