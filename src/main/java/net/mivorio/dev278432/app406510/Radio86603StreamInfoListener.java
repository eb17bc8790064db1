/*
 * Forwards a StreamInfoTask outcome for one AudioItem to the activity. A result goes to
 * showTrackInfo with the item. An error with ERROR_NO_PAGE or ERROR_BAD_PAGE stores its string in
 * lastBadHtml; any other error code is dropped.
 */
package net.mivorio.dev278432.app406510;

final class Radio86603StreamInfoListener implements StreamInfoTask.ResultListener {
    final Radio86603 activity;
    final AudioItem audioItem;

    Radio86603StreamInfoListener(Radio86603 radio, AudioItem audioItem) {
        this.activity = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        activity.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String str, int code) {
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            activity.lastBadHtml = str;
        }
    }
}
