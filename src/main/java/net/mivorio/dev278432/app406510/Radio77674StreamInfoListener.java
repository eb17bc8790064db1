/*
 * Routes a StreamInfoTask result for one item: success calls radio.showTrackInfo, and two error
 * codes keep the HTML on the radio.
 */
package net.mivorio.dev278432.app406510;

final class Radio77674StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio77674 radio;
  final AudioItem item;

  Radio77674StreamInfoListener(Radio77674 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String resultHtml, int result) {
    // Only these codes store resultHtml in lastTrackInfoHtml, replacing any earlier value; others
    // are ignored.
    if(result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE)
      radio.lastTrackInfoHtml = resultHtml;

  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    radio.showTrackInfo(item, info);
  }
}
