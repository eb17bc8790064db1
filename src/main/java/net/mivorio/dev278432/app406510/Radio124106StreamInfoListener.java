/*
 * Listener for one AudioItem on Radio124106: a stream info result goes to radio.showTrackInfo for
 * that item, and some errors keep the response text in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio124106StreamInfoListener implements StreamInfoTask.ResultListener
{
  final Radio124106 radio;
  final AudioItem item;

  Radio124106StreamInfoListener(Radio124106 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update lastBadHtml; any other code is ignored.
    if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.radio.lastBadHtml = message;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
