/*
 * Shows dialog 2 for one audio item using only its own title and description; artist, album, year
 * and shoutcast are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio87725ShowTrackInfoRunnable implements Runnable {
    final Radio87725 activity;
    final AudioItem item;

    Radio87725ShowTrackInfoRunnable(Radio87725 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.showTrackInfoLayout();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // start is called only after all six fields hold this item's values.
        activity.start();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
