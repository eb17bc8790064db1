/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * Shoutcast blanked. Unlike the callback version, prepareTrackInfoDialog runs before the fields
 * are assigned.
 */
package net.mivorio.dev278432.app406510;

final class Radio86589TrackInfoReadyRunnable implements Runnable {
    final Radio86589 activity;
    final AudioItem item;

    Radio86589TrackInfoReadyRunnable(Radio86589 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoViews();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
