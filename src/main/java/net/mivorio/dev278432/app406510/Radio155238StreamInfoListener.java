/*
 * Receives the outcome of a stream info request for one item on the Radio155238 screen and sends
 * any info to showTrackInfo, together with the item captured at construction.
 */
package net.mivorio.dev278432.app406510;

final class Radio155238StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio155238 outer;
    final AudioItem item;

    Radio155238StreamInfoListener(Radio155238 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        outer.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 keep the url in lastBadHtml. Other codes are dropped.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            // Each matching error overwrites the previous value.
            outer.lastBadHtml = url;
        }
    }
}
