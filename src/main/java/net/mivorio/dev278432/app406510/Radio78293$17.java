package net.mivorio.dev278432.app406510;

final class Radio78293$17 implements Runnable {
    final Radio78293 this$0;
    final AudioItem item;

    Radio78293$17(Radio78293 radio78293, AudioItem audioitem) {
        this$0 = radio78293;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        net.mivorio.dev278432.app406510.Radio78293.access$5300(this$0);
        net.mivorio.dev278432.app406510.Radio78293.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        // Only title and description come from the item. The other fields are cleared so no
        // earlier track's details are shown.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        net.mivorio.dev278432.app406510.Radio78293.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
