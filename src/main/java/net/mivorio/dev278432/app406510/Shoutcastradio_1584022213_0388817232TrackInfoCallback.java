/*
 * Fills the owner's track info fields for one AudioItem and then shows dialog 2. Artist, album and
 * year come from TrackInfo when it is given. Unlike the show runnable, prepareTrackInfoDialog runs
 * after the fields are filled, and the description field takes the item's uri.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584022213_0388817232TrackInfoCallback implements TrackInfoCallback {
    final Shoutcastradio_1584022213_0388817232 owner;
    final AudioItem item;

    Shoutcastradio_1584022213_0388817232TrackInfoCallback(final Shoutcastradio_1584022213_0388817232 activity,
            final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before any fields change, and dialog 2 is shown only after
        // trackInfoShown is set.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is blanked whichever branch ran above.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.uri;
        owner.updateTrackInfoFields();
        owner.trackInfoShowing = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
