/*
 * Relays a stream info lookup for one captured item to the radio. A result is passed to
 * setTrackInfo, and certain failures keep the returned text.
 */
package net.mivorio.dev278432.app406510;

final class Radio208495StreamInfoListener implements StreamInfoTask.ResultListener {
    Radio208495StreamInfoListener(final Radio208495 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two error codes keep the returned url
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Here the radio's display method is setTrackInfo, and it receives the captured item
        // together with the result.
        radio.setTrackInfo( item, streamInfo);
    }

    final Radio208495 radio;

    final AudioItem item;
}
