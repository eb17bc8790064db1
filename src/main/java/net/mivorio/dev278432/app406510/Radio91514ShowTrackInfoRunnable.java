package net.mivorio.dev278432.app406510;

final class Radio91514ShowTrackInfoRunnable extends Object implements Runnable
{
  final Radio91514 this$0;
  final AudioItem val$item;

  Radio91514ShowTrackInfoRunnable(Radio91514 radio, AudioItem item)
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
    this$0.trackInfoTitle = val$item.title;
    // Fills in only what the item itself provides and blanks the rest, without any lookup result.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.updateTrackInfoFields();
    // Set before showDialog, the same order used by the track-info callback.
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
