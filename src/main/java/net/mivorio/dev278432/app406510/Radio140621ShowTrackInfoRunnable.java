/*
 * Shows Radio140621's track-info dialog using only the item. It removes dialog 3, calls
 * saveListState and restoreListScroll, copies title and description, and blanks artist, album,
 * year and shoutcast. Then it calls updateNowPlaying, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio140621ShowTrackInfoRunnable implements Runnable {

    private final Radio140621 owner;
    private final AudioItem item;

    Radio140621ShowTrackInfoRunnable(Radio140621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.saveListState();
        owner.restoreListScroll();
        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = this.item.description;

        owner.updateNowPlaying();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
