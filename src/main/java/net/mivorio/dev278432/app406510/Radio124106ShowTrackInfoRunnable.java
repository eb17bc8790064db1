package net.mivorio.dev278432.app406510;

final class Radio124106ShowTrackInfoRunnable implements Runnable
{
  final Radio124106 this$0;
  final AudioItem val$item;

  Radio124106ShowTrackInfoRunnable(Radio124106 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackInfoDialog();
    // Same fields as the track-info callback without track info: title and description from the
    // item, the rest empty.
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
