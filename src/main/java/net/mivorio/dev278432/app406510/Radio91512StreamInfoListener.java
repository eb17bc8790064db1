/*
 * Handles a StreamInfoTask result for one item. Stream info goes to Radio91512.showTrackInfo, and
 * on a no-page or bad-page error the given string is kept in lastHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio91512StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio91512 radio;
  final AudioItem item;
  
  Radio91512StreamInfoListener(Radio91512 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int code) {
    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
      radio.lastHtml = html;
    }
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }
}
