/*
 * Receives looked-up track info for one audio item and fills the radio's track-info fields from
 * it: title and description from the item, artist, album and year from the info, shoutcast
 * blanked. It then marks track info as showing and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio77776TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio77776 radio;
    final AudioItem item;

    Radio77776TrackInfoLoadedCallback(final Radio77776 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.dismissLoadingTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, as when track info is shown from the item
        // alone.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.convertTrackInfoException();
        radio.showingTrackInfo = true;
        // Here preparingForDialog runs after the fields are filled, just before the dialog is
        // shown.
        radio.preparingForDialog();
        radio.showDialog(2);
    }
}
