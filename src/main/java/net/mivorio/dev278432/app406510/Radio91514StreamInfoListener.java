/*
 * Passes a StreamInfoTask outcome for one item to Radio91514. Stream info goes to showTrackInfo,
 * and a no-page or bad-page error stores its string in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio91514StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio91514 radio;
  final AudioItem item;

  Radio91514StreamInfoListener(Radio91514 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code) {
    if((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.radio.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.radio.showTrackInfo(this.item, info);
  }
}
