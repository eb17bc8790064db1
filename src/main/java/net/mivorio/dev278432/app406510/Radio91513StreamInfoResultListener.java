/*
 * Relays a StreamInfoTask result for one AudioItem back to Radio91513: a result is shown through
 * showTrackInfo with that item, while an error only stores its value in lastBadHtml for the two
 * page errors and is otherwise dropped.
 */
package net.mivorio.dev278432.app406510;

final class Radio91513StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio91513 radio;
    final AudioItem item;
    
    Radio91513StreamInfoResultListener(Radio91513 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String value, int code) {
        // Only values reported with result codes -3 and -1 are kept
        if(code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = value;
        }
    }
}
