/*
 * Relays StreamInfoTask results for one item to Radio87725: stream info goes to showTrackInfo with
 * that item, and ERROR_NO_PAGE or ERROR_BAD_PAGE stores the reported string.
 */
package net.mivorio.dev278432.app406510;

final class Radio87725TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio87725 activity;
    final AudioItem item;

    Radio87725TrackInfoResultListener(Radio87725 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 record the url as lastBadUrl. Other codes are ignored.
     */
    @Override
    public final void onError(String url, int code) {
        if ((code == StreamInfoTask.ERROR_NO_PAGE) || (code == StreamInfoTask.ERROR_BAD_PAGE))
            activity.lastBadUrl = url;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Uses the item captured at construction.
        activity.showTrackInfo(item, streamInfo);
    }
}
