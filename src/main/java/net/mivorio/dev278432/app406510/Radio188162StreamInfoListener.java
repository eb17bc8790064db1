/*
 * Hands a stream info lookup for one audio item back to Radio188162: success goes with the stored
 * item to showTrackInfo, and a page failure leaves its HTML in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio188162StreamInfoListener  implements StreamInfoTask.ResultListener {
    /**
     * Held so the result is shown against the item whose lookup produced it.
     */
    private final AudioItem item;
    private final Radio188162 radio;

    Radio188162StreamInfoListener(final Radio188162 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onError(final String html, final int code) {
        if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
            this.radio.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
