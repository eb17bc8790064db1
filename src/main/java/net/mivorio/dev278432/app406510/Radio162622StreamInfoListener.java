package net.mivorio.dev278432.app406510;

// Receives the result of a stream info query for a play item
final class Radio162622StreamInfoListener implements StreamInfoTask.ResultListener {
    /**
     * Holds the activity and the item captured when the query was started.
     */
    final Radio162622 activity;
    final AudioItem playItem;

    Radio162622StreamInfoListener(Radio162622 activity, AudioItem audioItem) {
        this.activity = activity;
        this.playItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // Passes on the item captured at creation, not whatever is playing when the result
        // arrives.
        activity.showTrackInfo(this.playItem, streamInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // remember the URL for these error codes
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            activity.badUrl = url;
        }
    }
}
