/*
 * Relays a stream info lookup for one captured item to the radio. A result goes to showTrackInfo,
 * and the html from error codes -3 and -1 is kept.
 */
package net.mivorio.dev278432.app406510;

final class Radio210762StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio210762 radio;
    final AudioItem item;

    Radio210762StreamInfoListener(Radio210762 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Codes -3 and -1 both store the html in lastBadHtml. They fall through into the empty
        // default, which does nothing, and any other code changes nothing.
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
            default:
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes the fetched StreamInfo to showTrackInfo together with the captured audio item.
        this.radio.showTrackInfo(this.item, streamInfo);
    }
}
