/*
 * Receives StreamInfoTask results for one item: a success goes to showTrackInfo, and the page text
 * is kept only for two error codes.
 */
package net.mivorio.dev278432.app406510;

final class Radio91519StreamInfoListener implements
        StreamInfoTask.ResultListener {

    final Radio91519 radio;

    Radio91519StreamInfoListener(final Radio91519 radio,
                                 final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    final AudioItem item;

    @Override
    public final void onError(String html, int result) {
        // keep the page text for these two result codes
        if (result == StreamInfoTask.ERROR_NO_PAGE || result == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
