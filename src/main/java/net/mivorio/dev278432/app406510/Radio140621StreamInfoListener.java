/*
 * Routes the result of a stream info lookup for one item on Radio140621. A result is passed with
 * the item to showTrackInfo. The no-page and bad-page errors store the returned html in lastHtml,
 * and other codes change nothing.
 */
package net.mivorio.dev278432.app406510;

final class Radio140621StreamInfoListener implements StreamInfoTask.ResultListener {

    private final Radio140621 owner;
    private final AudioItem item;

    Radio140621StreamInfoListener(Radio140621 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        if ((responseCode == StreamInfoTask.ERROR_NO_PAGE) || (responseCode == StreamInfoTask.ERROR_BAD_PAGE)) {
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }
}
