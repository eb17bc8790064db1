/*
 * Copies a finished lookup into Radio140621's track fields: title and description from the item,
 * artist, album and year from the result. saveListState runs right after dialog 3 is removed.
 * restoreListScroll waits until the fields, updateNowPlaying and showingTrackInfo are done, just
 * before dialog 2 is shown.
 */
package net.mivorio.dev278432.app406510;

final class Radio140621TrackInfoCallback implements TrackInfoCallback {

    private final Radio140621 owner;
    private final AudioItem item;

    Radio140621TrackInfoCallback(Radio140621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.saveListState();
        owner.trackTitle = this.item.title;
        // A null result blanks artist, album and year but still shows the dialog.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;
        owner.updateNowPlaying();
        owner.showingTrackInfo = true;
        owner.restoreListScroll();
        owner.showDialog(2);
    }
}
