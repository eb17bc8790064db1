/*
 * Runnable that swaps the track-metadata dialog for the track-info dialog, filling it only from
 * the audio item: its title and description, with artist, album, year and shoutcast set to empty
 * strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio86601TrackInfoFallback implements Runnable {
    private final Radio86601 radio;
    private final AudioItem item;

    Radio86601TrackInfoFallback(Radio86601 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(Radio86601.DIALOG_TRACK_METADATA);
        radio.resetTrackInfoState();
        radio.refreshTrackInfoDialog();
        // Fields are assigned after the reset, so these values replace whatever the reset left.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio86601.DIALOG_TRACK_INFO);
    }
}
