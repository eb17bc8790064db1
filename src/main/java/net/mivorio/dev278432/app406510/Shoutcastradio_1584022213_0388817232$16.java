package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584022213_0388817232$16 implements TrackInfoCallback {
    final Shoutcastradio_1584022213_0388817232 owner;
    final AudioItem item;

    Shoutcastradio_1584022213_0388817232$16(final Shoutcastradio_1584022213_0388817232 activity,
            final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after
        // trackInfoShown is set.
        owner.removeDialog(3);
        Shoutcastradio_1584022213_0388817232.access$5300(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Shoutcastradio_1584022213_0388817232.access$5000(owner);
        owner.trackInfoShown = true;
        Shoutcastradio_1584022213_0388817232.access$5500(owner);
        owner.showDialog(2);
    }
}
