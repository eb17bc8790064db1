/*
 * Passes StreamInfoTask results to the activity. Stream info goes to showTrackInfo together with
 * the item.
 */
package net.mivorio.dev278432.app406510;

final class Radio86589TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio86589 activity;
    final AudioItem item;

    Radio86589TrackInfoResultListener(Radio86589 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }

    @Override
    public final void onError(String message, int code) {
        // Only these two codes store the message in lastBadHtml; other errors are ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            activity.lastBadHtml = message;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(item, streamInfo);
    }
}
