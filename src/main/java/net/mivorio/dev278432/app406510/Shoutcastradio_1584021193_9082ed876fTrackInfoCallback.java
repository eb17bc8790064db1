/*
 * Copies a TrackInfo result for one audio item into the owner's track-info fields and opens dialog
 * 2. Dialog 3 is removed and unregisterTrackInfoCallback runs before any field changes, while
 * registerShowLogo and unlockOrientationIfAllowed run after the fields are filled, on either side
 * of setting showingTrackInfo.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584021193_9082ed876fTrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1584021193_9082ed876f owner;
    final AudioItem item;

    Shoutcastradio_1584021193_9082ed876fTrackInfoCallback(Shoutcastradio_1584021193_9082ed876f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.unregisterTrackInfoCallback();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year; the dialog still opens.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.registerShowLogo();
        this.owner.showingTrackInfo = true;
        this.owner.unlockOrientationIfAllowed();
        this.owner.showDialog(2);
    }
}
