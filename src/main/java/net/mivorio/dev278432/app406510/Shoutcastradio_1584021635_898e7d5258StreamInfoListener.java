/*
 * Receives the result of a StreamInfoTask for one AudioItem: stream info goes to the owner for
 * display with that item, and on a missing or bad page the rejected HTML is stored on the owner.
 */
package net.mivorio.dev278432.app406510;

/**
 * The item is fixed at construction, so each task needs its own listener.
 */
final class Shoutcastradio_1584021635_898e7d5258StreamInfoListener
    implements StreamInfoTask.ResultListener {
  final Shoutcastradio_1584021635_898e7d5258 owner;
  final AudioItem item;

  Shoutcastradio_1584021635_898e7d5258StreamInfoListener(Shoutcastradio_1584021635_898e7d5258 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String badHTML, int error) {
    // only these error codes keep the rejected response
    if (error == StreamInfoTask.ERROR_NO_PAGE ||
        error == StreamInfoTask.ERROR_BAD_PAGE) {
      owner.lastBadHtml = badHTML; 
    }
  }

  @Override
  public final void onStreamInfo(StreamInfo result) {
    owner.showTrackInfo(item, result);
  }
}
