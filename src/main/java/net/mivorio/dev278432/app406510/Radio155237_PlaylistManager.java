/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reports each
 * outcome as a local broadcast, and saves a status in shared preferences that other components
 * read through the static helpers. onHandleIntent picks a branch by action. Load reads a file
 * through Playlist.PlaylistLoader and may reject it as stale. Expand builds a new playlist from
 * currentPlaylist plus four string-array resources through Playlist.PlaylistExpander, and can save
 * the result afterwards. Save writes currentPlaylist to a file, so expand and save depend on an
 * earlier load or setCurrentPlaylist. Cancel is handled in onStartCommand on the calling thread,
 * which flags the running loader or expander and stops the service.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio155237_PlaylistManager extends IntentService {

    /**
     * These are the actions handled by onHandleIntent. The cancel action is acted on in
     * onStartCommand, and its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register there. ERROR
     * carries EXTRA_STATUS naming the PlaylistStatus, plus a filename or playlist id when one is
     * known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys lack the "Radio155237." segment that actions and broadcasts have, so
     * getActionPrefix matches actions and broadcasts but not these keys.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This names the preferences file where updateStatus stores the status under PREF_STATUS, and
     * getStatus reads it back from any ContextWrapper.
     */
    private static final String PREFS_KEY = "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Builds an intent that loads the given playlist file without checking its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio155237_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename );
        // An explicit 0 replaces the one-day default that onHandleIntent uses when this extra is
        // missing, and loadPlaylist treats zero as "no age limit".
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio155237.PlaylistManager.";
    }

    /**
     * It is set on the main thread in onStartCommand and read on the worker thread. It is never
     * reset, so once set, any later load or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * This is an in-memory copy of the last status; broadcasts read this field, while the static
     * helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance. Load and expand replace it, while expand
     * and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are kept in fields so the main-thread code in onStartCommand and onDestroy can cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio155237_PlaylistManager() {
        super("Radio155237_PlaylistManager");
    }


    /**
     * Callers assign status just before calling, so EXTRA_STATUS names the failure, such as
     * ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expand both isLoading and isSaving
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null for a cancelled, failed, missing or stale file, and only a fresh file yields a
     * playlist. The loader is stored in fileHandler so it can be cancelled from the main thread.
     */
    private Playlist loadPlaylist(String fullyQualifiedFilename, long maxAgeMillis) {
        Playlist result = null;
        PlaylistStatus errorStatus = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                long startMillis = System.currentTimeMillis();
                fileHandler.load(this, fullyQualifiedFilename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    result = null;
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                } else {
                    // Example: with the default maxAge of 86,400,000 ms, a timestamp 2 hours
                    // before the start gives an age of 7,200,000 and is accepted, while 25 hours
                    // gives 90,000,000 and is stale. A timestamp later than startMillis gives a
                    // negative age, which is also stale.
                    long age = startMillis - fileHandler.timestamp;
                    // a max age of zero or less disables the staleness check
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = fileHandler.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh load, and is told before
                        // onHandleIntent stores currentPlaylist.
                        AudioService.onPlaylistLoaded( result );
                    } else {
                        // A stale file sets no error status, so result stays null and
                        // onHandleIntent sends NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // An error status overrides whatever status the try block set.
        if (errorStatus != null) {
            result = null;
            updateStatus(errorStatus);
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish. Otherwise, a loader that is still loading or saving is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, it sets
     * ERROR_SAVING and broadcasts ERROR with the filename, which may be null. On success it sets
     * SAVED and broadcasts SAVED.
     */
    private void savePlaylist(Playlist playlist, String fullyQualifiedFilename) {
        boolean success = false;
        if (playlist != null && fullyQualifiedFilename != null && !"".equals(fullyQualifiedFilename)) {
            updateStatus(status = PlaylistStatus.SAVING);
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, fullyQualifiedFilename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fullyQualifiedFilename);
                success = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!success) {
            updateStatus(status = PlaylistStatus.ERROR_SAVING);
            broadcastError(fullyQualifiedFilename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(status = PlaylistStatus.LOADING);

                final String fullyQualifiedFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // When the extra is missing the limit is 24*60*60*1000 = 86,400,000 ms, one day.
                // This fits in an int before it is widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                Playlist playlist = null;

                if (fullyQualifiedFilename != null && !"".equals(fullyQualifiedFilename)) {
                    playlist = loadPlaylist(fullyQualifiedFilename, maxAge);
                } else {
                    updateStatus(status = PlaylistStatus.ERROR_LOADING);
                    broadcastError(fullyQualifiedFilename, null);
                    return;
                }

                // Checked after loading, so a fresh playlist that AudioService has already
                // received is neither stored in currentPlaylist nor announced as loaded.
                if (cancelled
                        || (fileHandler != null && fileHandler.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    updateStatus(status = PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fullyQualifiedFilename, null);
                    return;
                }

                // EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fullyQualifiedFilename);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_FILENAME, fullyQualifiedFilename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(status = PlaylistStatus.EXPANDING);

                // The playlist read here is taken once, so a setCurrentPlaylist call during the
                // expand doesn't change what is expanded.
                Playlist playlistIn = currentPlaylist;
                if (playlistIn == null) {
                    updateStatus(status = PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                String id = playlistIn.id;
                // All four ids must name string-array resources. When an extra is missing the id
                // is 0, which names no resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String fullyQualifiedFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // A null filename passes this check because !"".equals(null) is true. With the
                // flag set, savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fullyQualifiedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false );

                if (cancelled) {
                    updateStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIn.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The source playlist's id, title, description, image, creator and info
                        // are carried over to the expander, and the tracks come from the four
                        // arrays.
                        expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander activeExpander = expander;
                            activeExpander.description = playlistIn.description;
                            activeExpander.image = playlistIn.image;
                            activeExpander.creator = playlistIn.creator;
                            activeExpander.info = playlistIn.info;
                            playlist = activeExpander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel arriving in onStartCommand during the build is caught here, and the
                // built playlist is discarded.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(status = PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (playlist != null) {
                        updateStatus(status = PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);


                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // before the status moves to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fullyQualifiedFilename);
                        }
                    } else {
                        updateStatus(status = PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist makes
                // savePlaylist report ERROR_SAVING.
                updateStatus(status = PlaylistStatus.SAVING);
                final String fullyQualifiedFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(currentPlaylist, fullyQualifiedFilename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before it is queued, so it can flag
        // work already running on the worker thread. The cancel intent is still passed on to super
        // and reaches the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value. This
     * runs on the worker thread, not the main thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor writer = prefs.edit();
            if (writer != null) {
                writer.putString(key, status.name());
                writer.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the persisted value
     * the same.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

}
