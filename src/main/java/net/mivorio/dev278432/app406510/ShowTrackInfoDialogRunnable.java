/*
 * Shows track info built from the AudioItem alone: it removes dialog 3, clears and syncs the
 * owner's track state, takes title and description from the item with every other field blank,
 * updates the views, sets showingTrackInfo and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class ShowTrackInfoDialogRunnable implements Runnable {
    final Radio170295 owner;
    final AudioItem item;

    ShowTrackInfoDialogRunnable(Radio170295 radio, AudioItem item) {
        this.owner = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.syncPlayerUi();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
