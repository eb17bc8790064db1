/*
 * Passes StreamInfoTask results for one item to the activity: on success it shows the track info
 * with the stream details; on a no-page or bad-page error it keeps the returned html in
 * lastBad7Html, and any other error code is ignored.
 */
package net.mivorio.dev278432.app406510;

final class Radio87726StreamInfoResultListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Radio87726 radio;

    Radio87726StreamInfoResultListener(Radio87726 radio, AudioItem item) {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE ||
            errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBad7Html = html; // save it
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo result) {
        this.radio.showTrackInfo(this.item, result);
    }
}
