/*
 * Passes a stream-info lookup result for one audio item back to its owner activity, where a result
 * goes to showTrackInfo together with the item.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584021193_9082ed876fStreamInfoListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1584021193_9082ed876f owner;
    final AudioItem item;

    Shoutcastradio_1584021193_9082ed876fStreamInfoListener(Shoutcastradio_1584021193_9082ed876f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int errorStatus) {
        // Only the bad-page and no-page codes keep the html argument in lastBadHtml; other codes
        // are dropped.
        if (errorStatus == StreamInfoTask.ERROR_BAD_PAGE || errorStatus == StreamInfoTask.ERROR_NO_PAGE) {
            this.owner.lastBadHtml = html;
        }
    }
}
