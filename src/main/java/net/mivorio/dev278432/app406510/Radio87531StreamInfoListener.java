/*
 * Passes one audio item's stream info lookup result to its Radio87531 activity: a result is shown
 * as track info, and a no-page or bad-page error stores the response text.
 */
package net.mivorio.dev278432.app406510;

final class Radio87531StreamInfoListener
  implements StreamInfoTask.ResultListener
{
  final Radio87531 radio;
  final AudioItem item;

  Radio87531StreamInfoListener(Radio87531 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String response, int code)
  {
    // Only codes -3 and -1 keep the response text in lastHtml. Other errors are ignored.
    if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.radio.lastHtml = response;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    // Uses the item given at construction, so the shown info stays paired with that item.
    this.radio.showTrackInfo(this.item, streamInfo);
  }
}
