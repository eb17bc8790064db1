/*
 * Opens dialog 2 for an item using only its own title and description. Dialog 3 is removed, the
 * outer radio's fields are reset, and artist, album, year and shoutcast are set empty.
 */
package net.mivorio.dev278432.app406510;

final class Radio91518ShowTrackInfoRunnable
    implements Runnable
{

    Radio91518ShowTrackInfoRunnable(Radio91518 radio, AudioItem item)
    {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // updateTrackInfoFields comes after the assignments, so it sees this item's values.
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio91518 outer;
    final AudioItem item;
}
