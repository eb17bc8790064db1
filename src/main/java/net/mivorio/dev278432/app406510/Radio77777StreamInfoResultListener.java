/*
 * Relays the result of a stream info lookup for one audio item back to the activity, which either
 * shows that item's info or keeps the failing page text.
 */
package net.mivorio.dev278432.app406510;

final class Radio77777StreamInfoResultListener implements
    StreamInfoTask.ResultListener {
  final Radio77777 activity;
  private final AudioItem item;

  Radio77777StreamInfoResultListener(final Radio77777 radio, final AudioItem item) {
    this.activity = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String bad, final int code) {
    // Only these two error codes store the text in lastBadHtml; any other code is ignored.
    if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
      activity.lastBadHtml = bad;
    }
  }

  @Override
  public final void onStreamInfo(final StreamInfo info) {
    activity.showTrackInfo(item, info);
  }
}
