package net.mivorio.dev278432.app406510;

final class Radio78293ShowTrackInfoRunnable implements Runnable {
    final Radio78293 this$0;
    final AudioItem item;

    Radio78293ShowTrackInfoRunnable(Radio78293 radio78293, AudioItem audioitem) {
        this$0 = radio78293;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        // Only title and description come from the item. The other fields are cleared so no
        // earlier track's details are shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
