package net.mivorio.dev278432.app406510;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio210761 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio210761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and URL set. Every other track field is cleared first.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio210761.access$5300(owner);
        Radio210761.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackDetails = "";
        owner.trackUrl = item.url;
        Radio210761.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
