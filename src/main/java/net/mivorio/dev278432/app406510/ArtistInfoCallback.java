/*
 * Receives the result of a StreamInfoTask for one AudioItem: stream info goes to the owning
 * Radio86591 for display, and the HTML from page errors is stored on the owner.
 */
package net.mivorio.dev278432.app406510;

final class ArtistInfoCallback implements StreamInfoTask.ResultListener {
    final Radio86591 owner;
    final AudioItem item;

    ArtistInfoCallback(Radio86591 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onError(String html, int errorCode) {
        // Only these error codes keep the returned text.
        if (errorCode == StreamInfoTask.ERROR_NO_PAGE || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
            // Overwrites any earlier stored text, so only the latest failing page is kept.
            owner.lastBadHtml = html;
        }
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }
}
