/*
 * Fills the owner's track info fields for one AudioItem using only that item, then shows dialog 2
 * after removing dialog 3. The steps match the TrackInfoCallback path when it gets no info, except
 * that unlockOrientationIfAllowed runs here before the fields are set.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584021193_9082ed876fShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1584021193_9082ed876f owner;
    final AudioItem item;

    Shoutcastradio_1584021193_9082ed876fShowTrackInfoRunnable(Shoutcastradio_1584021193_9082ed876f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.unregisterTrackInfoCallback();
        this.owner.unlockOrientationIfAllowed();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so that values from an earlier item are
        // not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        // The description comes from the item's description field, not its uri as in the other
        // owner's runnable.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.registerShowLogo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
