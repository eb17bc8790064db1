package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584022213_0388817232$17 implements Runnable {
    final Shoutcastradio_1584022213_0388817232 owner;
    final AudioItem item;
           
    Shoutcastradio_1584022213_0388817232$17(final Shoutcastradio_1584022213_0388817232 activity,
            final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info callback with no info, except that access$5500 runs before
        // the fields are filled.
        owner.removeDialog(3);
        Shoutcastradio_1584022213_0388817232.access$5300(owner);
        Shoutcastradio_1584022213_0388817232.access$5500(owner);
        owner.trackTitle = item.title;
        // Cleared so values from an earlier track don't carry over.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Shoutcastradio_1584022213_0388817232.access$5000(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
