package net.mivorio.dev278432.app406510;

final class Radio124106TrackInfoCallback implements TrackInfoCallback
{
  final Radio124106 this$0;
  final AudioItem val$item;

  Radio124106TrackInfoCallback(Radio124106 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // Title and description come from the item. Artist, album and year come from trackInfo, or
    // are empty when it is null.
    this$0.trackInfoTitle = val$item.title;
    if (trackInfo != null)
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
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
