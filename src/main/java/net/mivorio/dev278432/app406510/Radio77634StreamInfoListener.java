/*
 * Receives the outcome of a stream info lookup for one audio item. A result is passed with that
 * item to showTrackInfo. An ERROR_NO_PAGE or ERROR_BAD_PAGE error keeps the returned HTML in
 * lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77634StreamInfoListener
        implements StreamInfoTask.ResultListener {

    Radio77634StreamInfoListener(final Radio77634 radio, final AudioItem item) {
        this.theActivity = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int status) {
        // The HTML is kept only for status -3 or -1. Any other status leaves lastBadHtml
        // unchanged.
        if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
            theActivity.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        // The item is the one bound when this listener was constructed, not any item read from the
        // activity.
        theActivity.showTrackInfo(item, streamInfo);
    }

    final Radio77634 theActivity;
    final AudioItem item;
}
