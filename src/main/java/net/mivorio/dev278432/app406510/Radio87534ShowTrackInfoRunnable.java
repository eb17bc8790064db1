/*
 * Shows an item's own title and description in dialog 2 when no looked-up metadata is used. Dialog
 * 3 is removed, the track fields are reset, and artist, album, year and shoutcast are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio87534ShowTrackInfoRunnable
    implements Runnable
{

    final Radio87534 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.updateTrackInfoViews();
        this.radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        // prepareTrackInfo runs after the assignments, so it sees this item's values.
        this.radio.prepareTrackInfo();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }

    Radio87534ShowTrackInfoRunnable(Radio87534 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
