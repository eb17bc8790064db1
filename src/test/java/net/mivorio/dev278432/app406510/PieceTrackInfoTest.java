/*
 * Checks, for each listed station, that the track info dialog for a one-file playlist shows the
 * file's tags. ParameterizedRobolectricTestRunner builds one instance per entry in STATIONS
 * through stations(), and the constructor turns the name into an Activity class. The single test
 * saves a one-file playlist through StationHost and registers an artist tag for that file in
 * Robolectric's metadata shadow. It then opens the station and picks the track info entry on row
 * 0. It reads the latest dialog and, last, the screen's saved instance state; tearDown then
 * finishes the host.
 */
package net.mivorio.dev278432.app406510;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import java.util.ArrayList;
import java.util.List;

/** Stations whose file lookup reports through their own TrackInfoCallback piece, or sets the tags itself: a remote file's tags are shown. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PieceTrackInfoTest {
    private final Class<? extends Activity> station;
    private final StationHost host = new StationHost();

    public PieceTrackInfoTest(String name) throws ClassNotFoundException {
        // The name is prefixed with StationHost.P before lookup; an unknown name throws
        // ClassNotFoundException, and a class that is not an Activity makes asSubclass throw
        // ClassCastException.
        station = Class.forName(StationHost.P + name).asSubclass(Activity.class);
    }

    /** Stations whose file track info reports through their own track piece, or sets the tags itself: one a line. */
    private static final String[] STATIONS = {
        "Radio87533",
        "Radio87726",
        "Radio91512",
        "Radio140622",
        "Radio140623",
        "Radio140767",
        "Radio140768",
        "Radio86592",
        "Radio140769",
        "Radio155236",
        "Radio114414",
        "Radio115911",
        "Radio86809",
        "Radio130592",
        "Radio130593",
        "Radio131028",
        "Radio257579",
        "Shoutcastradio_1584006631_2ab9858c42",
        "Shoutcastradio_1584007596_2721d6bc42",
        "Shoutcastradio_1584018118_92018b966c",
        "Radio155239",
        "Radio159615",
        "Radio159948",
        "Radio160512",
        "Radio188171",
        "Radio188776",
        "Radio190209",
        "Radio208495",
        "Radio162622",
        "Radio188165",
        "Radio188166",
        "Radio188167",
        "Radio188168",
        "Radio240459",
        "Radio241262",
        "Radio188161",
        "Radio188163",
        "Radio188164",
        "Radio210761",
        "Radio210762",
        "Radio170532",
        "Radio170295",
        "Radio210776",
        "Radio240455",
        "Radio87531",
        "Radio91513",
        "Radio91516",
        "Radio91519",
        "Radio128858",
        "Radio77782",
        "Radio86603",
        "Radio91514",
        "Radio77674",
        "Radio77690",
        "Radio77779",
        "Radio86594",
        "Radio87530",
        "Radio155238",
        "Radio77634",
        "Radio77697",
        "Radio77700",
        "Radio100239",
        "Radio114353",
        "Radio121361",
        "Radio137217",
        "Radio137218",
    };

    /**
     * The "{0}" pattern labels each run with its station name, so a failure names the station.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        final List<Object[]> stations = new ArrayList<Object[]>();
        for (String name : STATIONS) {
            // Each name is wrapped in a one-element array because the constructor takes exactly
            // one String argument.
            stations.add(new Object[] {name});
        }
        return stations;
    }

    @After
    public void tearDown() {
        // Runs after every station's test, so one station's screen does not carry over into the
        // next run.
        host.finish();
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        final String file = host.savePlaylistOfOneFile(station);
        // The tag must be registered before the screen opens, under the same data source as the
        // saved file URI, or the lookup finds no artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), METADATA_KEY_ARTIST, "Artist");
        final Activity screen = host.open(station);
        // Row 0 is the only row, since the saved playlist holds one file.
        host.pick(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
        final View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        final Bundle state = new Bundle();
        // Saving the state after the dialog is shown lets the test confirm the finished lookup
        // leaves no GettingTrackInfo entry behind.
        host.screen.saveInstanceState(state);
        assertNull(state.get("GettingTrackInfo"));
    }
}
