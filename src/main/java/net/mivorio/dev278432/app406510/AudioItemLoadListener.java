/*
 * Relays one audio item's stream-info lookup to the activity: the HTML of a response coded -3 or
 * -1 is kept on it, and stream info goes to its static handler with the item.
 */
package net.mivorio.dev278432.app406510;

final class AudioItemLoadListener implements StreamInfoLoader.ResultListener  {
    final Radio114416 activity;
    final AudioItem item;
    AudioItemLoadListener(Radio114416 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResponse(String html, int response) {
        if (response == -3 || response == -1) {
            activity.lastHtml = html;
        }
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Radio114416.handleStreamInfo(activity, item, streamInfo);
    }
}
