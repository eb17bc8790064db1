/*
 * Shows TRACK_INFO_STREAM_DIALOG on Radio155238 using only the item's title and description, with
 * artist, album, year and shoutcast set to empty strings. TRACK_INFO_WAIT_DIALOG is removed first.
 */
package net.mivorio.dev278432.app406510;

final class Radio155238ShowTrackInfoRunnable implements Runnable {

    final Radio155238 outer;
    final AudioItem item;

    Radio155238ShowTrackInfoRunnable(Radio155238 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Radio155238.TRACK_INFO_WAIT_DIALOG);

        outer.clearTrackInfo();
        // prepareTrackInfoDialog is called before any trackInfo field is assigned;
        // Radio155238TrackInfoCallback calls it only after all fields are set.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoScroll();

        outer.showingTrackInfo = true;
        outer.showDialog(Radio155238.TRACK_INFO_STREAM_DIALOG);
    }
}
