/*
 * Receives stream-info results for one audio item. On success it passes the item and info to the
 * radio's showTrackInfo.
 */
package net.mivorio.dev278432.app406510;

final class Radio77776StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio77776 radio;
    final AudioItem item;

    Radio77776StreamInfoResultListener(final Radio77776 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int responseCode) {
        // Only the no-page and bad-page codes record the failing URL on the radio; any other error
        // code is ignored.
        if (responseCode == StreamInfoTask.ERROR_NO_PAGE || responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastRequestedUrl = url;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }
}
