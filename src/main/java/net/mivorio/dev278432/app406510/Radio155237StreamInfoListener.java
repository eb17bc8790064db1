package net.mivorio.dev278432.app406510;

final class Radio155237StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio155237 this$0;
    final AudioItem val$item;

    Radio155237StreamInfoListener(Radio155237 radio155237, AudioItem audioitem) {
        this$0 = radio155237;
        val$item = audioitem;
    }

    @Override
    public final void onError(String text, int i) {
        // Codes -3 and -1 keep the returned text in lastBadUrl. All other error codes are
        // ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadUrl = text;
        }
    }
    
    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
    	// Results go to showTrackInfo together with the item held in val$item.
    	this$0.showTrackInfo(val$item, streamInfo);
    }
    
}
