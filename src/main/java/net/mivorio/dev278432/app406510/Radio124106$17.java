package net.mivorio.dev278432.app406510;

final class Radio124106$17 implements Runnable
{
  final Radio124106 this$0;
  final AudioItem val$item;

  Radio124106$17(Radio124106 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio124106.access$5300(this$0);
    Radio124106.access$5500(this$0);
    // Same fields as the track-info callback without track info: title and description from the
    // item, the rest empty.
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Radio124106.access$5000(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
