package net.mivorio.dev278432.app406510;

final class Radio188170ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Radio188170 this$0;

    Radio188170ShowTrackInfoRunnable(final Radio188170 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Fallback that fills the fields from the item alone. Unlike the callback path, it calls
     * prepareTrackInfoDialog before the fields are set.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = this.val$item.title;
        // Empty strings keep values from a previous item off the dialog.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
