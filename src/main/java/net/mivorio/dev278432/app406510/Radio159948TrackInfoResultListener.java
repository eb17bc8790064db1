/*
 * Listener for a StreamInfoTask result: on success it passes the item and stream info to
 * loadTrackInfo. For the no-page or bad-page errors it keeps the returned HTML in lastBadHtml, and
 * it ignores any other error status here.
 */
package net.mivorio.dev278432.app406510;

final class Radio159948TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio159948 radio;
    final AudioItem item;

    Radio159948TrackInfoResultListener(final Radio159948 radioParam, final AudioItem itemParam) {
        radio = radioParam;
        item = itemParam;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        radio.loadTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(final String html, final int status) {
        if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }
}
