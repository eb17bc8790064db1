package net.mivorio.dev278432.app406510;

final class Radio78293StreamInfoListener implements net.mivorio.dev278432.app406510.StreamInfoTask.ResultListener {
    final Radio78293 this$0;
    final AudioItem item;

    Radio78293StreamInfoListener(Radio78293 radio78293, AudioItem audioitem) {
        this$0 = radio78293;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 both keep the response text in lastHtml. Every other code leaves
        // lastHtml unchanged.
        if (i == -3) {
            this$0.lastHtml = s;
        } else if (i == -1) {
            this$0.lastHtml = s;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo) {
        // The AudioItem is carried from construction so the result is applied to the item that
        // requested it.
        this$0.showTrackInfo(item, streaminfo);
    }
}
