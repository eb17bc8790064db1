package net.mivorio.dev278432.app406510;

final class ShowTrackInfoTask
  implements Runnable {
  ShowTrackInfoTask(Radio77702 radio,
                    AudioItem item) {
    this.radio = radio;
    this.item = item;
  }


  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio77702.clearTrackInfoState(radio);
    // The view is refreshed right after clearing, before the new title and description are
    // assigned below.
    Radio77702.updateTrackInfoView(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio77702.setTrackInfoFlags(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  final Radio77702 radio;
  final AudioItem item;
}
