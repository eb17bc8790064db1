/*
 * Receives a StreamInfoTask outcome for one item. Stream info is shown through the radio's
 * showTrackInfo with the item, while a no-page or bad-page error stores its string in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1583968907_54018f24f8StreamInfoListener implements StreamInfoTask.ResultListener {
    final Shoutcastradio_1583968907_54018f24f8 radio;
    final AudioItem        item;

    Shoutcastradio_1583968907_54018f24f8StreamInfoListener(Shoutcastradio_1583968907_54018f24f8 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int status) {
        // Any other status is ignored, which leaves lastBadHtml unchanged.
        if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
