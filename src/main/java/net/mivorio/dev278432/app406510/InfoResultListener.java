package net.mivorio.dev278432.app406510;

final class InfoResultListener
    implements StreamInfoTask.ResultListener {
      InfoResultListener(Radio87530 radio, AudioItem item1) {
        super();
        owner = radio;
        item = item1;
      }

      @Override
      public final void onError(String s, int code) {
          // Only codes -3 and -1 store the failure text on the owner. Other failure codes are
          // ignored.
          if(code == -3 || code == -1)
              owner.lastBadHtml = s;
      }
      @Override
      public final void onStreamInfo(StreamInfo info)
      {
          owner.showTrackInfo(item, info);
      }
    final Radio87530 owner;
   final AudioItem item;
}
