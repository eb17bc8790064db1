/*
 * Forwards a stream info result with the held item to Radio155239.showTrackInfo. On error, the
 * html is kept in lastHtml only when the code is ERROR_NO_PAGE or ERROR_BAD_PAGE.
 */
package net.mivorio.dev278432.app406510;

/**
 * Callback that handles the result of a stream info request.
 */
final class Radio155239StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio155239 radio;
    final AudioItem item;

    Radio155239StreamInfoListener(Radio155239 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html,
            int httpResult) {
        // For any other code nothing is stored and no dialog or message is shown.
        if (httpResult == StreamInfoTask.ERROR_NO_PAGE
                || httpResult == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        radio.showTrackInfo(item, result);
    }
}
