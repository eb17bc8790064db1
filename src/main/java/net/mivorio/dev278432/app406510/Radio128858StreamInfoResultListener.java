/*
 * Receives the outcome of a stream-info lookup for one audio item: on success the activity shows
 * the item's track info; on a page error the failed HTML is kept on the activity.
 */
package net.mivorio.dev278432.app406510;

/*default*/ final class Radio128858StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final /*default*/ Radio128858 radio;

    final AudioItem audioItem;

    /*default*/ Radio128858StreamInfoResultListener(Radio128858 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public void onError(final String failedHtml, int reason) {
        // Other error reasons are ignored, and the previous lastFailedHtml is kept.
        if (reason == StreamInfoTask.ERROR_NO_PAGE || reason == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastFailedHtml = failedHtml;
        }
    }

    @Override
    public void onStreamInfo(final StreamInfo streamInfo) {
        this.radio.showTrackInfo(this.audioItem, streamInfo);
    }
}
