/*
 * Tests Playlist navigation under each shuffle and repeat mode, and how PlaylistExpander builds
 * tracks from four parallel arrays. It also covers a save and load round trip through
 * PlaylistLoader, an AudioItem parcel round trip, and PlaylistAdapter row binding with its click
 * and context-menu callbacks. The last test sends an expand intent to Radio140768_PlaylistManager.
 * Most tests start from the playlist() helper, which builds remote tracks on a local URI pattern
 * with the requested modes.
 */
package net.mivorio.dev278432.app406510;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds tracks t0 to t(n-1) with the title "Track i" used as the description too, all of type
     * remote; for example, playlist(3, ...) holds t0, t1 and t2. The modes are set on the expander
     * before build, so the built playlist carries them.
     */
    private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:18000/t" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio112699", "Radio");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialEndsFollowRepeatMode() {
        Playlist list = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(2);
        // Index 2 is the last of three tracks, so with RepeatMode.OFF an automatic advance reports
        // false and the index stays at 2.
        assertFalse(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // A manual advance wraps from the last track to 0 even with repeat off, and previous()
        // from 0 wraps back to 2.
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, an automatic advance succeeds but stays on the same track. With
        // ALL_TRACKS, it wraps 2 to 0 and then goes to 1.
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleRoundPlaysEveryTrackOnceThenStopsOrStartsAnother() {
        Playlist list = playlist(6, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> played = new ArrayList<Integer>();
        // The cap of 7 stops the loop even if advance never returns false. With six tracks and
        // repeat off, the test expects exactly six distinct indices, after which advance returns
        // false.
        while (played.size() < 7 && list.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(6, played.size());
        assertEquals(6, new HashSet<Integer>(played).size());
        // previous() steps back along the shuffled order, landing on the fifth track played rather
        // than on a neighbouring index.
        assertTrue(list.previous());
        assertEquals(played.get(4), Integer.valueOf(list.getCurrentIndex()));

        // Starting from the last track of the round with ALL_TRACKS, six further automatic
        // advances must all succeed and together cover all six indices, that is, a whole new
        // round.
        list.setCurrentIndex(played.get(5));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> next = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
            next.add(list.getCurrentIndex());
        }
        assertEquals(6, next.size());
    }

    @Test
    public void expanderBuildsTracksFromTheFourArrays() {
        // The arrays are files, titles, descriptions and types, read by position. The types come
        // in lower and mixed case, and the assertions need "live", "asset" and "Remote" to map to
        // the live, asset and downloadable kinds.
        Playlist list = new Playlist.PlaylistExpander("Radio112699", "Radio").addTracks(
            new String[] {"http://localhost:18000/Radio112699", "a.mp3", "http://localhost:18000/b.mp3"},
            new String[] {"Live", "Asset", "Remote"},
            new String[] {"On air", "Bundled", "Download"},
            new String[] {"live", "asset", "Remote"}).build();
        assertEquals(3, list.size());
        AudioItem live = list.getItem(0);
        assertEquals("Live", live.title);
        assertEquals("On air", live.description);
        // A live stream counts as remote but not downloadable, while the asset counts as neither
        // remote nor, by this test, downloadable.
        assertTrue(live.type.isLiveStream());
        assertTrue(live.isRemote());
        assertFalse(live.isDownloadable());
        assertTrue(list.getItem(1).isAsset());
        assertFalse(list.getItem(1).isRemote());
        assertTrue(list.getItem(2).isDownloadable());
        assertEquals(2, list.indexOfUri("http://localhost:18000/b.mp3"));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Radio112699", "Radio");
        // Once cancelled before addTracks, the expander builds an empty playlist, and isCancelled
        // still reports true afterwards.
        cancelled.cancel();
        assertEquals(0, cancelled.addTracks(new String[] {"x"}, new String[] {"x"}, new String[] {"x"},
            new String[] {"live"}).build().size());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savedPlaylistLoadsBackAndMissingFileIsNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(2, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        saved.folder = "Radio112699/radio_playlist_32";
        saved.setCurrentIndex(1);
        // The time is taken before saving, so loader.timestamp >= before shows the save stamps the
        // file when it is written.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Radio112699_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Radio112699_playlist.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.getPlaylist(context);
        // A loaded copy must satisfy matches against the saved playlist but not isEqualTo, so the
        // two checks must differ for such a copy.
        assertTrue(loaded.matches(saved));
        assertFalse(loaded.isEqualTo(saved));
        assertEquals(2, loaded.size());
        // The current index, folder and both modes must come back from the file along with the
        // tracks.
        assertTrue(loaded.getItem(1).isSameAs(saved.getItem(1)));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Radio112699/radio_playlist_32", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // The load of a missing file must throw FileNotFoundException. If it returns instead,
            // the AssertionError fails the test, and the catch checks the loader is left failed
            // and not running.
            missing.load(context, "Radio00000_playlist.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed() && !missing.isRunning());
        }
    }

    @Test
    public void audioItemTravelsAsParcelable() {
        AudioItem item = new Playlist.PlaylistExpander("Radio112699", "Radio").addTracks(
            new String[] {"http://localhost:18000/Radio112699"}, new String[] {"Live"},
            new String[] {"On air"}, new String[] {"live"}).build().getItem(0);
        // The artist is set after build, so the round trip also shows fields changed later are
        // written.
        item.artist = "Band";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading, since writing leaves the position at
        // the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("On air", copy.description);
        assertEquals("Band", copy.artist);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void rowShowsTrackAndPassesClickAndContextMenuOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
            new PlaylistAdapter.ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    calls.add("click " + position);
                }
            },
            new PlaylistAdapter.ContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, int position) {
                    calls.add("menu " + position);
                }
            },
            playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF), R.layout.audio_list_row_radio112699);
        // The RecyclerView only creates child rows once it is measured and laid out, here at an
        // exact 480 by 800. Without that, getChildAt would return null.
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.getChildAt(1);
        assertEquals("Track 1", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The description shows "Track 1" too, because the helper uses the titles as descriptions.
        assertEquals("Track 1", ((TextView) row.findViewById(R.id.description)).getText().toString());
        row.performClick();
        row.performLongClick();
        // A click reaches ItemClickListener and a long click reaches ContextMenuListener, both
        // with the row's adapter position, in the order performed.
        assertEquals("[click 1, menu 1]", calls.toString());
    }

    @Test
    public void radio140768ExpandsAfterTheTracksItsListHolds() {
        // Seeds the manager with a one-track playlist before the expand intent is handled.
        Radio140768_PlaylistManager.setCurrentPlaylist(playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        // The extra keys use the shared PlaylistManager prefix, while the action name uses the
        // station-specific one.
        final String extra = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
        Robolectric.buildIntentService(Radio140768_PlaylistManager.class,
            new Intent("net.mivorio.dev278432.app406510.Radio140768.PlaylistManager.action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Radio140768_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio140768_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio140768_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio140768_track_types)).create().handleIntent();
        // "Track 0" still first, with two items in total, shows the resource tracks went after the
        // track the list already held.
        assertEquals("Track 0", Radio140768_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(2, Radio140768_PlaylistManager.getCurrentPlaylist().size());
    }
}
