/*
 * Shows dialog 2 for an item with only its title and description filled in, after removing dialog
 * 3 and clearing the pending track info.
 */
package net.mivorio.dev278432.app406510;

final class Radio77427ShowTrackInfoTask implements Runnable {

    Radio77427 outer;
    AudioItem item;

    Radio77427ShowTrackInfoTask(Radio77427 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearPendingTrackInfo();
        // The dialog is prepared before the fields are set here, while
        // Radio77427TrackInfoLoadedCallback prepares it after the scroll reset.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so no values from an earlier item are
        // kept.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackScrollReset();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
