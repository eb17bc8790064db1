/*
 * Removes dialog 3, clears the pending request state, refreshes the UI and shows the
 * DIALOG_TRACK_INFO dialog for one AudioItem with only title and description filled.
 */
package net.mivorio.dev278432.app406510;

final class Radio77634ShowTrackInfoRunnable
        implements Runnable {

    Radio77634ShowTrackInfoRunnable(final Radio77634 radio77634,
                  final AudioItem audioitem) {
        theActivity = radio77634;
        item = audioitem;
    }

    @Override
    public final void run() {
        theActivity.removeDialog(3);
        theActivity.clearTrackInfoRequest();
        // The UI refresh runs before the fields are written here, whereas
        // Radio77634TrackInfoCallback refreshes after updateTrackInfoFields.
        theActivity.refreshTrackInfoUi();
        theActivity.trackInfoTitle = item.title;
        theActivity.trackInfoArtist = "";
        theActivity.trackInfoAlbum = "";
        theActivity.trackInfoYear = "";
        theActivity.trackInfoShoutcast = "";
        theActivity.trackInfoDescription = item.description;
        theActivity.updateTrackInfoFields();
        theActivity.showingTrackInfo = true;
        // Uses the Radio77634.DIALOG_TRACK_INFO constant rather than a literal id.
        theActivity.showDialog(Radio77634.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Radio77634 theActivity;
}
