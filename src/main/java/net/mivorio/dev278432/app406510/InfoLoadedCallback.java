/*
 * Called with looked-up TrackInfo for an AudioItem: closes dialog 3, resets shoutcast info, copies
 * title and description from the item and artist, album and year from the result, then shows
 * dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class InfoLoadedCallback implements TrackInfoCallback {
    final Radio86591 owner;
    final AudioItem item;

    InfoLoadedCallback(Radio86591 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopShoutcastInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year rather than the
        // values from the last track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.startShoutcastInfo();
        owner.showingTrackInfo = true;
        // Called once every field is filled, so the update sees this item's data.
        owner.updateArtistInfo();
        owner.showDialog(2);
    }
}
