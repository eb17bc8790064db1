package net.mivorio.dev278432.app406510;

final class Radio124106$16 implements TrackInfoCallback
{
  final Radio124106 this$0;
  final AudioItem val$item;

  Radio124106$16(Radio124106 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Radio124106.access$5300(this$0);
    // Title and description come from the item. Artist, album and genre come from trackInfo, or
    // are empty when it is null.
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Radio124106.access$5000(this$0);
    this$0.trackInfoShown = true;
    Radio124106.access$5500(this$0);
    this$0.showDialog(2);
  }
}
