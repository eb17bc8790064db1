package net.mivorio.dev278432.app406510;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Radio210761 owner;
    final AudioItem item;

    TrackInfoDialogCallback (Radio210761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks the artist, album and
     * genre so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio210761.access$5300(owner);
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
        owner.trackDetails = "";
        owner.trackUrl = item.url;
        Radio210761.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio210761.access$5500(owner);
        owner.showDialog(2);
    }
}
