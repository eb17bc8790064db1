/*
 * Handles StreamInfoTask results for one item. A stream-info result goes to the activity's
 * showTrackInfo together with the item. onError only stores the page HTML in lastBadHtml for two
 * error codes and ignores all others.
 */
package net.mivorio.dev278432.app406510;

final class Radio130593TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio130593 radio;
    final AudioItem item;

    Radio130593TrackInfoResultListener(Radio130593 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Keep the response only for the codes -3 and -1
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }
}
