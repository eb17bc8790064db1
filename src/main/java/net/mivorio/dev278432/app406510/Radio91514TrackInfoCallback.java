package net.mivorio.dev278432.app406510;

final class Radio91514TrackInfoCallback extends Object implements TrackInfoCallback
{
  final Radio91514 this$0;
  final AudioItem val$item;

  Radio91514TrackInfoCallback(Radio91514 radio, AudioItem audioItem)
  {
    this$0 = radio;
    val$item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$item.title;
    // A null result still shows the dialog. Artist, album and year are blanked so values from an
    // earlier item do not remain.
    if(trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Cleared on every result, including a successful one.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
