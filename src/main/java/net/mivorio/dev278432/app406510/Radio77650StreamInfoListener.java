/*
 * Routes a StreamInfoTask result for one item: success calls activity.showTrackInfo, and two codes
 * store the HTML in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77650StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio77650 activity;
    final AudioItem item;

    Radio77650StreamInfoListener(Radio77650 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int result) {
        // Keep the response for these two result codes
        if (result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE) {
            // Replaces any earlier value; any other code leaves lastBadHtml as it was.
            activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        activity.showTrackInfo(item, result);
    }
}
