/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * through local broadcasts. Cancel intents arrive on the main thread in onStartCommand, which
 * flags the volatile fields that the worker checks between steps. A load stores its result in the
 * static currentPlaylist, which expand and save then read, so they act on whatever an earlier load
 * or setCurrentPlaylist left there. Each step's status is kept in a field and also written to
 * shared preferences, which the static getStatus and is* helpers read. Status is set before each
 * error broadcast, so the broadcast carries the status name.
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

public class Radio87534_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a cancel intent and read on the worker thread, so it is volatile
     * for visibility across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so that cancel handling and onDestroy, running
     * on the main thread, can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the current expand so that cancel handling and onDestroy can call
     * cancel() on it while it works.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each action and broadcast string starts with the value getActionPrefix returns; the extras
     * below use a different prefix.
     */
    private final static String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.action.CANCEL";
    private final static String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it at the start of their work.
     */
    private static Playlist currentPlaylist;
    private final static String PREFERENCE_NAME = "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager";
    private final static String PREFERENCE_STATUS = "STATUS";
    /**
     * In-memory copy of the last status set; broadcastError and broadcastNotLoaded read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when the key is absent; otherwise it parses the stored name, which
     * saveStatus wrote with status.name().
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
     * one sees an expand in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets receivers match broadcasts by prefix; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev278432.app406510.Radio87534.PlaylistManager.";
    }
    private final static String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * when the age is above 0. The 24-hour default applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87534_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio87534_PlaylistManager() {
        super("Radio87534_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy. The cancel intent is still passed to super and queued, but
     * onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 × 60 × 60 × 1000 = 86,400,000 ms when the extra is missing.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // loadPlaylist returns null without setting a status when the loader is
                    // cancelled, so CANCELLED_LOADING is set here; the cancel flags are checked
                    // before the null result.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The reason (STALE, NOT_FOUND or ERROR_LOADING) was already stored by
                        // loadPlaylist and is sent as the status extra.
                        broadcastNotLoaded(filename);
                    } else if (playlist != null) {
                        // Status stays FRESH from loadPlaylist; only the playlist id and filename
                        // go in the broadcast.
                        currentPlaylist = playlist;
                        Intent copyIntent = new Intent();
                        copyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        copyIntent.putExtra(EXTRA_FILENAME, filename);
                        copyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(copyIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to currentPlaylist does not affect
                // this expand.
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentId = inputPlaylist.id;
                    Playlist playlist = null;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;
                    String filename = null;
                    boolean saveAfterExpanding = false;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before any resource work, so a cancel that arrived earlier skips the
                    // build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the work starts, so a
                            // cancel intent arriving during addTracks or build can reach it.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                // The four arrays are passed to addTracks together, so the
                                // resource ids chosen by the caller should give matching tracks at
                                // the same index.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = inputPlaylist.creator;
                                expander.description = inputPlaylist.description;
                                expander.info = inputPlaylist.info;
                                expander.image = inputPlaylist.image;
                                Playlist.PlaylistExpander p2 = expander.addTracks(files, titles, descriptions, trackTypes);
                                playlist = p2.build();
                            }
                        }
                    }
                    // A cancel during the build wins over a built result, so the result is dropped
                    // and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                    } else if (playlist != null) {
                        // Order is status EXPANDED, AudioService notified, currentPlaylist
                        // replaced, broadcast sent, then the optional save, which moves the status
                        // on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            currentPlaylist = playlist;
                            Intent copyIntent = new Intent();
                            copyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            copyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(copyIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands now; the filename is used unchanged as the
                // path.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final String fullPath = filename;
                final Playlist toSave = currentPlaylist;
                savePlaylist(toSave, fullPath);
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist, a null filename or an empty filename gives ERROR_SAVING and an error
        // broadcast carrying the filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist. onDestroy leaves it alone
            // while status is SAVING, so a save is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a loader not in a save is cancelled on destroy; an expander that is pending or
        // running is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null on cancellation, loader error, stale data, a missing file or an IOException.
     * Each case except cancellation sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each load replaces the loader field, so a cancel reaches the most recent load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status, and onHandleIntent then
                // sets CANCELLED_LOADING; a failed load sets ERROR_LOADING here.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A positive max age rejects playlists that are too old or dated in the future
                long age = now - loader.timestamp;
                // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
                // the age is over the limit, so the status is STALE and null is returned.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // AudioService gets the playlist here, before onHandleIntent stores it as
                    // current and broadcasts it.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent copyIntent = new Intent();
        copyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        copyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(copyIntent);
    }

    /**
     * Carries the current status name, plus the filename and playlist id only when they are not
     * null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String id) {
        Intent copyIntent = new Intent();
        copyIntent.setAction(BROADCAST_ERROR);
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        copyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            copyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            copyIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(copyIntent);
    }

    /**
     * The filename is always added here, and the status extra tells the receiver why no playlist
     * was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        Intent copyIntent = new Intent();
        copyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        copyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        copyIntent.putExtra(EXTRA_STATUS, status.name());
        copyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(copyIntent);
    }

    /**
     * Updates the field for this instance's broadcasts and persists the value, so static getStatus
     * callers elsewhere see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCE_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before it returns, so a getStatus call that follows setStatus
                // reads the new value; the calls come from onHandleIntent, so this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }
}
