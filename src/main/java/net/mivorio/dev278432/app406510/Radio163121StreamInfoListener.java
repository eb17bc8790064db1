/*
 * Result listener for a Radio163121 stream info lookup. Success passes the info, with the stored
 * item, to showTrackInfo. An ERROR_NO_PAGE or ERROR_BAD_PAGE error records the returned html in
 * lastBadHtml, and any other error code is ignored.
 */
package net.mivorio.dev278432.app406510;

// Inner class (and anonymous implementation of result listener).
final class Radio163121StreamInfoListener implements StreamInfoTask.ResultListener {
  final Radio163121  _outer;
  final AudioItem    item;

  Radio163121StreamInfoListener (final Radio163121  outer,
                  final AudioItem    item) {
    _outer = outer;
    this.item = item;
  }

  @Override
  public final void onError (String   html,
                                     int      statusCode) {
    if (statusCode == StreamInfoTask.ERROR_NO_PAGE || statusCode == StreamInfoTask.ERROR_BAD_PAGE) {
      _outer.lastBadHtml = html;
    }
  }

  @Override
  public final void onStreamInfo (StreamInfo  info) {
    _outer.showTrackInfo (item, info);
  }
}
