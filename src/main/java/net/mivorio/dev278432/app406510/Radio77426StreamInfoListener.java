/*
 * Hands a finished stream info lookup for one item to the radio screen; on a no-page or bad-page
 * error it keeps the returned text in radio.lastHtml, and it ignores other error codes.
 */
package net.mivorio.dev278432.app406510;

/**
 * Receives the result of a stream info lookup for a track.
 */
final class Radio77426StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio77426 radio;
    final AudioItem item;

    Radio77426StreamInfoListener(Radio77426 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastHtml = text;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
