package net.mivorio.dev278432.app406510;

/**
 * Reports the stream info result for one item back to the enclosing instance.
 */
final class Radio257577StreamInfoListener implements StreamInfoTask.ResultListener {
  /**
   * Enclosing instance.
   */
  final Radio257577 outer;
  /**
   * The item whose stream info is requested.
   */
  final AudioItem item;

  /**
   * Constructs a new instance, binding any final fields.
   * @param outer   The enclosing instance.
   * @param item    The item whose stream info is requested.
   */
  Radio257577StreamInfoListener(Radio257577 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onError(String html, int statusCode) {
    // Only status codes -3 and -1 keep the returned HTML. Other errors are dropped.
    if ((statusCode == StreamInfoTask.ERROR_NO_PAGE) || (statusCode == StreamInfoTask.ERROR_BAD_PAGE)) {
      outer.lastBadHtml = html;
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    outer.showTrackInfo(item, info);
  }
}
