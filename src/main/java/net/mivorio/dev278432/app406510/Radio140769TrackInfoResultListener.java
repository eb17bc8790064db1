/*
 * Receives StreamInfoTask results for one AudioItem. On success it hands the item and the info to
 * Radio140769.showTrackInfo.
 */
package net.mivorio.dev278432.app406510;

final class Radio140769TrackInfoResultListener implements StreamInfoTask.ResultListener {

    final Radio140769 radio;
    final AudioItem item;

    Radio140769TrackInfoResultListener(Radio140769 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status) {
        // Only the no-page and bad-page statuses store the HTML. Any other error leaves the
        // previous lastBadHtml in place.
        if (status == StreamInfoTask.ERROR_NO_PAGE || status == StreamInfoTask.ERROR_BAD_PAGE) {
            radio.lastBadHtml = html;
        }
    }

}
