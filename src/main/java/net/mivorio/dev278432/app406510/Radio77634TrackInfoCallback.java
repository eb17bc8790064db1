/*
 * Writes one item's lookup result into the activity's track info fields, updates and refreshes the
 * UI, and shows DIALOG_TRACK_INFO after dialog 3 is removed.
 */
package net.mivorio.dev278432.app406510;

final class Radio77634TrackInfoCallback
        implements TrackInfoCallback {

    Radio77634TrackInfoCallback(final Radio77634 radio77634,
                  final AudioItem audioitem) {
        theActivity = radio77634;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        theActivity.removeDialog(3);
        theActivity.clearTrackInfoRequest();
        theActivity.trackInfoTitle = item.title;
        // A null trackInfo does not stop the dialog; artist, album and year become empty, while
        // title and description come from the item in both branches.
        if (trackInfo != null) {
            theActivity.trackInfoArtist = trackInfo.artist;
            theActivity.trackInfoAlbum = trackInfo.album;
            theActivity.trackInfoYear = trackInfo.year;
        } else {
            theActivity.trackInfoArtist = "";
            theActivity.trackInfoAlbum = "";
            theActivity.trackInfoYear = "";
        }
        theActivity.trackInfoShoutcast = "";
        theActivity.trackInfoDescription = item.description;
        theActivity.updateTrackInfoFields();
        theActivity.showingTrackInfo = true;
        // Called after updateTrackInfoFields and the flag, the reverse of
        // Radio77634ShowTrackInfoRunnable, so it runs on fields already set for this item.
        theActivity.refreshTrackInfoUi();
        theActivity.showDialog(Radio77634.DIALOG_TRACK_INFO);
    }

    final Radio77634 theActivity;
    final AudioItem item;
}
