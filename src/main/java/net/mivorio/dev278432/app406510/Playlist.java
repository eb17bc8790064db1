package net.mivorio.dev278432.app406510;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with its current index and play modes. Built by a
 * {@link PlaylistExpander} from the station's four resource arrays, saved and loaded by a
 * {@link PlaylistLoader}.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    private static Random random;

    public String id;
    public String title;
    /** Folder under the assets that asset tracks' uris are relative to; empty for none. */
    public String folder = "";
    public String description;
    public String image;
    public String creator;
    public String info;
    public PlaylistSource source;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order, made when first needed and again after each full round. */
    private List<Integer> order;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /** Makes ready the shared random source that shuffled orders are drawn from. */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Whether a station's resource arrays hold tracks to expand into a playlist (through its
     * playlist manager, which then saves it): both arrays have entries, one type per file.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        return files.length > 0 && types.length == files.length;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The uri of the track at index: the key the audio cache keeps it under. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's playlist: the ids are equal. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same playlist object (not merely the same station's playlist). */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Moves to the next track. MANUAL (the user's next) always moves on and wraps at the end.
     * AUTOMATIC (the track finished) follows the repeat mode: ONE_TRACK stays on the track,
     * ALL_TRACKS wraps at the end, OFF stops there. Under SHUFFLE "next" is the next track of a
     * shuffled order, which is drawn again for each round.
     *
     * @return whether a track is now current to be played
     */
    public boolean advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        List<Integer> sequence = sequence();
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new round in a new order, which does not start with the track just played
                sequence = order = shuffledIndices();
                if (order.get(0) == currentIndex) {
                    Collections.swap(order, 0, order.size() - 1);
                }
            }
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Moves back to the track before the current one (in the shuffled order under SHUFFLE),
     * wrapping from the first to the last.
     *
     * @return whether a track is now current to be played
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = sequence();
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** The indices in play order: in list order, or shuffled starting from the current track. */
    private List<Integer> sequence() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            List<Integer> sequence = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                sequence.add(i);
            }
            return sequence;
        }
        if (order == null || order.size() != items.size()) {
            order = shuffledIndices();
            if (order.remove(Integer.valueOf(currentIndex))) {
                order.add(0, currentIndex);
            }
        }
        return order;
    }

    private List<Integer> shuffledIndices() {
        prepare();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            indices.add(i);
        }
        Collections.shuffle(indices, random);
        return indices;
    }

    /**
     * Builds a playlist from a station's four resource arrays (files, titles, descriptions and
     * track types, one entry per track), or from the id and title of a playlist to rebuild.
     * The public fields are copied to the playlist by {@link #build()}.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String folder = "";
        public String description;
        public String image;
        public String creator;
        public String info;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /** A playlist for the given screen: by default its class name is the playlist's id. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
            int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        /**
         * Adds one track per file. A track's type word is "live", "asset" or "remote" (any
         * case). Stops early once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
            String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                    AudioItem.TrackType.valueOf(types[i].trim().toUpperCase(Locale.US))));
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
            playlist.folder = folder;
            playlist.description = description;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files directory. The
     * file holds the time it was saved, which a load gives as {@link #timestamp}.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    tracks.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
                loaded.folder = json.optString("folder", "");
                loaded.description = json.optString("description", null);
                loaded.image = json.optString("image", null);
                loaded.creator = json.optString("creator", null);
                loaded.info = json.optString("info", null);
                loaded.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("folder", playlist.folder)
                    .put("description", playlist.description).put("image", playlist.image)
                    .put("creator", playlist.creator).put("info", playlist.info)
                    .put("source", playlist.source == null ? null : playlist.source.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            }
        }

        /** A cancel that came in while working stays the state. */
        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        /** The loaded playlist (or the one given to save). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
