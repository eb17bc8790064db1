/*
 * Runnable that shows track info for an AudioItem without fetched details: it removes dialog 3 and
 * copies only the item's title and description. Artist, album, year and shoutcast are set to empty
 * strings. It then refreshes the views, sets showingTrackInfo and calls showDialog(2).
 */
package net.mivorio.dev278432.app406510;

final class Radio86603ShowTrackInfoRunnable implements Runnable {
    final Radio86603 activity;
    final AudioItem audioItem;

    Radio86603ShowTrackInfoRunnable(Radio86603 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.updateTrackInfoUi();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
