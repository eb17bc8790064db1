/*
 * Gets one item's StreamInfoTask result: info goes to the radio's showTrackInfo with that item,
 * and no-page or bad-page HTML is kept in lastBadHtml.
 */
package net.mivorio.dev278432.app406510;

final class Radio77689StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio77689 radio;
    final AudioItem item;

    Radio77689StreamInfoListener(Radio77689 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Other error codes leave lastBadHtml unchanged.
        if((code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE)) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
}
