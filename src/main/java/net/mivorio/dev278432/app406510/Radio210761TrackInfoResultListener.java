package net.mivorio.dev278432.app406510;

final class Radio210761TrackInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio210761 owner;
    final AudioItem item;

    Radio210761TrackInfoResultListener(Radio210761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    /**
     * Only error codes -3 and -1 store the message as the owner's lastBadHtml. Other codes are
     * ignored.
     */
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBadHtml = html;
        }
    }
}
