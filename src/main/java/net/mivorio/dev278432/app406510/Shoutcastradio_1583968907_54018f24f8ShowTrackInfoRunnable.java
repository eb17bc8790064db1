package net.mivorio.dev278432.app406510;

/**
 * Runs when no track info is available. Title and description still come from the item, and every
 * other field is blanked.
 */
final class Shoutcastradio_1583968907_54018f24f8ShowTrackInfoRunnable implements java.lang.Runnable {
    final /* synthetic */ Shoutcastradio_1583968907_54018f24f8 this$0;
    final /* synthetic */ AudioItem        val$item;

    Shoutcastradio_1583968907_54018f24f8ShowTrackInfoRunnable(Shoutcastradio_1583968907_54018f24f8 shoutcastradio_1583968907_54018f24f8, AudioItem audioItem) {
        this.this$0 = shoutcastradio_1583968907_54018f24f8;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // This call comes before the fields are set here, while the callback path makes it after
        // them.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
