/*
 * Receives a StreamInfoTask outcome for one audio item: a result goes to the activity's track-info
 * dialog together with that item, while a missing or bad page leaves the returned HTML on the
 * activity, and other error codes are ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio188163StreamInfoResultListener implements StreamInfoTask.ResultListener {
  final Radio188163 radio;
  final AudioItem item;

  Radio188163StreamInfoResultListener(final Radio188163 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    if ((errorCode == StreamInfoTask.ERROR_NO_PAGE) || (errorCode == StreamInfoTask.ERROR_BAD_PAGE)) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public final void onStreamInfo(final StreamInfo streamInfo) {
    radio.showTrackInfoDialog(item, streamInfo);
  }
}
