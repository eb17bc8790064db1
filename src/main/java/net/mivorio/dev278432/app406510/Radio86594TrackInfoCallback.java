/*
 * Takes a track lookup result for one audio item, copies it into the radio's track info fields,
 * removes dialog 3 and shows dialog 2.
 */
package net.mivorio.dev278432.app406510;

final class Radio86594TrackInfoCallback implements TrackInfoCallback
{

    final Radio86594 radio;
    final AudioItem item;

    Radio86594TrackInfoCallback(Radio86594 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so a failed lookup still
        // shows the item's title and description.
        if(trackinfo != null)
        {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoFields();
        this.radio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs only after the fields are filled and showingTrackInfo
        // is set, just before the dialog is shown.
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
