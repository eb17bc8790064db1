/*
 * Passes the outcome of a StreamInfoTask for one AudioItem back to the owning Radio170295: a
 * result goes to showTrackInfo together with the item, and no-page or bad-page errors store the
 * failing url in the owner's lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio170295StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio170295 owner;
    final AudioItem item;

    Radio170295StreamInfoListener(Radio170295 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
        // Only statuses -3 and -1 record the url. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }
}
