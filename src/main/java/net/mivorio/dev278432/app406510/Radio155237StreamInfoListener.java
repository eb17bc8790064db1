package net.mivorio.dev278432.app406510;

final class Radio155237StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio155237 radio;
    final AudioItem item;

    Radio155237StreamInfoListener(Radio155237 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String text, int code) {
        // Codes -3 and -1 keep the returned text in lastBadUrl. All other error codes are
        // ignored.
        if (code == StreamInfoTask.ERROR_NO_PAGE || code == StreamInfoTask.ERROR_BAD_PAGE) {
            this.radio.lastBadUrl = text;
        }
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
    	// Results go to showTrackInfo together with the item held in this.item.
    	this.radio.showTrackInfo(this.item, streamInfo);
    }
    
}
