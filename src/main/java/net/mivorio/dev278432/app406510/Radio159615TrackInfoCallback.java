package net.mivorio.dev278432.app406510;

final class Radio159615TrackInfoCallback implements net.mivorio.dev278432.app406510.TrackInfoCallback
{
    final Radio159615 this$0;
    final AudioItem val$item;

    Radio159615TrackInfoCallback(Radio159615 pActivity, AudioItem pparam)
    {
        this.this$0 = pActivity;
        this.val$item = pparam;
    }

    @Override
    public final void onTrackInfo(net.mivorio.dev278432.app406510.TrackInfo i)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        // Resetting first means no field keeps a value from the previously shown track.
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (i != null)
        {
            this$0.trackInfoArtist = i.artist;
            this$0.trackInfoAlbum = i.album;
            this$0.trackInfoYear = i.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Refreshed only after every field is filled in.
        this$0.refreshTrackInfo();
        // Set before updatePlaybackUi so the UI sees track info as showing.
        this$0.showingTrackInfo = true;
        this$0.updatePlaybackUi();
        this$0.showDialog(2);
    }
}
