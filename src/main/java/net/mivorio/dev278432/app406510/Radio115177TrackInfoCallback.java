/*
 * Fills the radio's track info fields from a lookup result and shows dialog 2 after removing
 * dialog 3. Artist, album and year come from the result, or become empty strings when it is null.
 * Title and description always come from the item, and the shoutcast text is cleared.
 */
package net.mivorio.dev278432.app406510;

final class Radio115177TrackInfoCallback implements TrackInfoCallback {
    private final AudioItem item;

    private final Radio115177 radio;

    Radio115177TrackInfoCallback(Radio115177 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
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
        radio.updateTrackInfoDisplay();
        radio.showingTrackInfo = true;
        radio.dismissTrackInfoLoading();
        radio.showDialog(2);
    }
}
