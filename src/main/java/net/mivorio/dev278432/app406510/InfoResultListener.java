/*
 * Receives the outcome of a StreamInfoTask for one item: stream info goes to the owner's
 * showTrackInfo together with that item, and page errors store the returned HTML on the owner.
 */
package net.mivorio.dev278432.app406510;

final class InfoResultListener
    implements StreamInfoTask.ResultListener {
      InfoResultListener(Radio87530 radio, AudioItem item) {
        super();
        owner = radio;
        this.item = item;
      }

      @Override
      public final void onError(String html, int code) {
          // Any other error code is ignored, so lastBadHtml keeps whatever it held before.
          if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)
              owner.lastBadHtml = html;
      }
      @Override
      public final void onStreamInfo(StreamInfo info)
      {
          owner.showTrackInfo(item, info);
      }
    final Radio87530 owner;
   final AudioItem item;
}
