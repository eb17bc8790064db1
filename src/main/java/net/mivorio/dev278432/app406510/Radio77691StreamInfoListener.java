/*
 * Result listener bound to one AudioItem: a stream-info result goes to the radio's showTrackInfo
 * with that item, while errors only record the returned html for the two page error codes.
 */
package net.mivorio.dev278432.app406510;

final class Radio77691StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio77691 radio;
    final AudioItem item;

    Radio77691StreamInfoListener(Radio77691 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the fetched html. Any other code leaves lastBadHtml
        // unchanged.
        if (statusCode == StreamInfoTask.ERROR_NO_PAGE || statusCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
