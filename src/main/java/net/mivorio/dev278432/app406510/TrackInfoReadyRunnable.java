package net.mivorio.dev278432.app406510;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blanked. Here the dialog is prepared before the fields are filled.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Radio86589 activity;
    final AudioItem item;

    TrackInfoReadyRunnable(Radio86589 radio86589, AudioItem audioItem) {
        this.activity = radio86589;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        final Radio86589 radio86589 = activity;
        radio86589.removeDialog(3);
        Radio86589.clearTrackInfoViews(radio86589);
        Radio86589.prepareTrackInfoDialog(radio86589);
        radio86589.trackTitle = item.title;
        radio86589.trackArtist = "";
        radio86589.trackAlbum = "";
        radio86589.trackYear = "";
        radio86589.trackShoutcast = "";
        radio86589.trackDescription = item.description;
        Radio86589.refreshTrackInfoViews(radio86589);
        radio86589.hasTrackInfo = true;
        radio86589.showDialog(2);
    }
}
