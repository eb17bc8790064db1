package net.mivorio.dev278432.app406510;

final class Radio159615TrackInfoCallback implements TrackInfoCallback
{
    final Radio159615 radio;
    final AudioItem item;

    Radio159615TrackInfoCallback(Radio159615 pActivity, AudioItem pparam)
    {
        this.radio = pActivity;
        this.item = pparam;
    }

    @Override
    public final void onTrackInfo(TrackInfo i)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // Resetting first means no field keeps a value from the previously shown track.
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (i != null)
        {
            this.radio.trackInfoArtist = i.artist;
            this.radio.trackInfoAlbum = i.album;
            this.radio.trackInfoYear = i.year;
        } else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Refreshed only after every field is filled in.
        this.radio.refreshTrackInfo();
        // Set before updatePlaybackUi so the UI sees track info as showing.
        this.radio.showingTrackInfo = true;
        this.radio.updatePlaybackUi();
        this.radio.showDialog(2);
    }
}
