/*
 * Opens dialog 2 for an audio item without any looked-up track info, blanking artist, album, year
 * and the shoutcast field on the owner.
 */
package net.mivorio.dev278432.app406510;

final class Shoutcastradio_1584022213_0388817232ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1584022213_0388817232 owner;
    final AudioItem item;
           
    Shoutcastradio_1584022213_0388817232ShowTrackInfoRunnable(final Shoutcastradio_1584022213_0388817232 activity,
            final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info callback with no info, except that prepareTrackInfoDialog
        // runs before the fields are filled.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        // The description field takes the item's uri here, not its description.
        owner.trackInfoDescription = item.uri;
        // Runs after every field has been assigned.
        owner.updateTrackInfoFields();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
