package net.mivorio.dev278432.app406510;

final class ShowTrackInfoTask implements Runnable {

    Radio77427 outer;
    AudioItem item;

    ShowTrackInfoTask(Radio77427 radio77427, AudioItem item) {
        this.outer = radio77427;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio77427.access$5300(outer);
        Radio77427.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio77427.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
