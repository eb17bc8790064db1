package net.mivorio.dev278432.app406510;

final class Radio240459ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio240459 this$0;

    Radio240459ShowTrackInfoRunnable(Radio240459 radio240459, AudioItem audioitem) {
        this.this$0 = radio240459;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.showAdvertisement();
        this$0.startUpdatingTrackInfo();
        this$0.trackInfoTitle = item.title;
        // No lookup result here, so only the title and description come from the item. The other
        // fields are blanked so earlier values are not shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.drawTrackInfoOverlay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
