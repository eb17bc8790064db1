/*
 * Routes a stream info lookup for one item back to its activity: a result is shown as track info,
 * and only the two page errors record their text.
 */
package net.mivorio.dev278432.app406510;

final class Radio86602StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio86602 radio;
    final AudioItem item;

    Radio86602StreamInfoListener(Radio86602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String s, int code) {
        // Only error codes -3 and -1 keep the message, in lastBadHtml. Other codes are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // Uses the item stored at construction.
        radio.showTrackInfo(this.item, streaminfo);
    }
}
