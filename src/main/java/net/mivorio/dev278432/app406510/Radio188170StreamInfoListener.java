/*
 * Relays a stream info lookup for one captured item to the radio. A result is shown with the item,
 * and certain failures keep the returned html.
 */
package net.mivorio.dev278432.app406510;

final class Radio188170StreamInfoListener implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio188170 radio;

    Radio188170StreamInfoListener(final Radio188170 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only the no-page and bad-page codes store the html in lastBadHtml; other errors are
        // ignored.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
