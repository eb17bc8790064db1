/*
 * Shows the track info dialog for one AudioItem with only its title and description, after
 * clearing and preparing state; artist, album, year and shoutcast are blank.
 */
package net.mivorio.dev278432.app406510;

final class Radio77650ShowTrackInfoRunnable implements Runnable {
    final Radio77650 activity;
    final AudioItem item;

    Radio77650ShowTrackInfoRunnable(Radio77650 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3); // track info wait dialog
        activity.clearTrackInfo();
        // prepareTrackInfo runs before any field is set here, whereas Radio77650TrackInfoCallback
        // calls it after refreshTrackInfo and the flag.
        activity.prepareTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = ""; //$NON-NLS-1$
        activity.trackInfoAlbum = ""; //$NON-NLS-1$
        activity.trackInfoYear = ""; //$NON-NLS-1$
        activity.trackInfoShoutcast = ""; //$NON-NLS-1$
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfo();
        // Set before showDialog so the flag is already true when the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2); // track info dialog
    }
}
