/*
 * Takes the stream info lookup for one item: a result goes to radio.showTrackInfo with that item,
 * a no-page or bad-page error keeps its html in radio.lastBadHtml, and other codes change nothing.
 */
package net.mivorio.dev278432.app406510;

final class Radio115909StreamInfoListener implements StreamInfoTask.ResultListener {
    private final Radio115909 radio;
    private final AudioItem item;

    Radio115909StreamInfoListener(Radio115909 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }
}
