/*
 * Receives the outcome of a StreamInfoTask for one audio item. A result is passed with that item
 * to the radio's showTrackInfo. For the no-page and bad-page error codes the reported string is
 * stored in the radio's lastHtml, and any other code is ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio78293StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio78293 radio;
    final AudioItem item;

    Radio78293StreamInfoListener(Radio78293 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE) {
            this.radio.lastHtml = s;
        } else if (code == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        this.radio.showTrackInfo(item, streaminfo);
    }
}
