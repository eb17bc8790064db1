/*
 * Shows dialog 2 for an item without fetched metadata, taking its title and URI from the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio210761ShowTrackInfoRunnable implements Runnable {
    final Radio210761 owner;
    final AudioItem item;

    Radio210761ShowTrackInfoRunnable(Radio210761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and URL set. Every other track field is cleared first.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Called before the fields are filled, whereas Radio210761TrackInfoDialogCallback calls it
        // after them.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The description field holds the item's URI here, not a description.
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
