/*
 * Fills the radio activity's track-info fields for one audio item from a looked-up TrackInfo and
 * opens dialog 2. Dialog 3 is removed and clearTrackInfo runs before any field is set, while
 * updateTrackInfoFields and prepareTrackInfoDialog run only after all six fields are assigned.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1583968907_54018f24f8TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1583968907_54018f24f8 radio;
    final AudioItem        item;

    Shoutcastradio_1583968907_54018f24f8TrackInfoCallback(Shoutcastradio_1583968907_54018f24f8 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
