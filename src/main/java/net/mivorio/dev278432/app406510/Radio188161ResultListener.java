/*
 * Passes one AudioItem's stream-info result to the activity: success shows that item's track info,
 * and a no-page or bad-page error keeps the returned HTML.
 */
package net.mivorio.dev278432.app406510;

final class Radio188161ResultListener implements StreamInfoTask.ResultListener {
  Radio188161ResultListener(Radio188161 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void onError(String html, int responseCode) {
     // Any other error code is ignored and leaves lastBadHtml unchanged.
     if(responseCode == StreamInfoTask.ERROR_NO_PAGE || responseCode == StreamInfoTask.ERROR_BAD_PAGE)
        activity.lastBadHtml = html;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
     activity.showTrackInfo(item, streamInfo);
  }

  private final Radio188161 activity;
  private final AudioItem item;
}
