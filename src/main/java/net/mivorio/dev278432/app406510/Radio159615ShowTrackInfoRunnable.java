/*
 * Shows dialog 2 on Radio159615 for an item with no looked-up details, after removing dialog 3.
 * resetTrackInfo and updatePlaybackUi run before the fields are filled. Title and description come
 * from the item, and the other four fields are set to empty strings.
 */
package net.mivorio.dev278432.app406510;

final class Radio159615ShowTrackInfoRunnable implements Runnable
{
    final Radio159615 radio;
    final AudioItem item;

    Radio159615ShowTrackInfoRunnable(Radio159615 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // updatePlaybackUi runs here before the fields are set; Radio159615TrackInfoCallback calls
        // it only after showingTrackInfo is true.
        this.radio.updatePlaybackUi();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Shown from the top once every field is filled in.
        this.radio.resetTrackInfoScroll();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
