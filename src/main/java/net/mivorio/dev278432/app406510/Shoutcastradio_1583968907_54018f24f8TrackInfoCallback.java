package net.mivorio.dev278432.app406510;

/**
 * Fills the track-info fields from a finished lookup, then opens dialog 2.
 */
final class Shoutcastradio_1583968907_54018f24f8TrackInfoCallback implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1583968907_54018f24f8 this$0;
    final /* synthetic */ AudioItem        val$item;

    Shoutcastradio_1583968907_54018f24f8TrackInfoCallback(Shoutcastradio_1583968907_54018f24f8 shoutcastradio_1583968907_54018f24f8, AudioItem audioItem) {
        this.this$0 = shoutcastradio_1583968907_54018f24f8;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change, and dialog 2 is shown only after all of
        // them are set.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
