package net.mivorio.dev278432.app406510;

final class Radio86594ShowTrackInfoRunnable
    implements Runnable
{

    final Radio86594 radio;
    final AudioItem item;

    Radio86594ShowTrackInfoRunnable(Radio86594 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as with track info, except that prepareTrackInfoDialog runs before the fields
        // are set and artist, album and year stay empty.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
