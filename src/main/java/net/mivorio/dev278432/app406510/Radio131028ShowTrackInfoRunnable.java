package net.mivorio.dev278432.app406510;

final class Radio131028ShowTrackInfoRunnable implements Runnable {
    final Radio131028 this$0;
    final AudioItem val$item;

    Radio131028ShowTrackInfoRunnable(Radio131028 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Same result as a null track info, with only title and description filled.
        this.this$0.removeDialog(3);
        this.this$0.syncPlaybackUi();
        this.this$0.clearTrackInfoDisplayAfterAdelay();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
