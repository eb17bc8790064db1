/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose action names share the prefix returned
 * by getActionPrefix. Every status change goes through setStatus, which keeps the value in a
 * volatile field and also writes it to private SharedPreferences, so static helpers such as
 * getStatus and isLoadingOrExpanding can read it from any ContextWrapper without a service
 * instance. A cancel intent is handled in onStartCommand on the main thread before it is queued,
 * so it can reach the loader or expander the worker is using; the worker checks those flags after
 * each step. Loaded and expanded playlists go into a static field shared with setCurrentPlaylist
 * and getCurrentPlaylist, and expand and save read from it, so a load or setCurrentPlaylist has to
 * come first.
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

/**
 * An {@link IntentService} subclass for interacting with playlist files on the file system, via the
 * {@link Playlist.PlaylistLoader} class. Initiates the service to do the saving or loading (or cancel
 * saving, loading, or expanding) via
 * {@link android.content.Context#startService(android.content.Intent)}.
 *
 * Additionally, provides some utility methods to retrieve the current status of the service.
 */
public class Radio241081_PlaylistManager extends IntentService {

    /**
     * Prefix for both the incoming action strings and the outgoing broadcast actions; receivers
     * match on it through getActionPrefix.
     */
    private static final String BROADCAST_BASE_NAME =
            "net.mivorio.dev278432.app406510.Radio241081.PlaylistManager.";
    /**
     * Name of the preferences file that saveStatus writes and getStatus reads; both must use the
     * same name or the static status queries always return UNKNOWN.
     */
    private static final String PREFERENCES_INTERNAL_SERVICE =
            "net.mivorio.dev278432.app406510.Radio241081.PlaylistManager";

    /**
     * performs loading and saving of list
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * performs expanding of list
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * flag to check whether svc is cancelled
     */
    private volatile boolean cancelled;

    /**
     * prefix of intent extras
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";
    /**
     * Outgoing broadcast actions and incoming command actions are all built on
     * BROADCAST_BASE_NAME, while the extra keys use EXTRA_PREFIX.
     */
    private static final String ACTION_BROADCAST_ERROR = BROADCAST_BASE_NAME + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_CANCEL = BROADCAST_BASE_NAME + "action.CANCEL";
    private static final String ACTION_LOAD = BROADCAST_BASE_NAME + "action.LOAD";
    private static final String ACTION_SAVE = BROADCAST_BASE_NAME + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Key under which the status enum name is stored in the preferences file.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * last status set by this service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * the broadcast helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with the static getter and
     * setter; expand and save start from it.
     */
    private static Playlist currentPlaylist;
    private static final String ACTION_EXPAND = BROADCAST_BASE_NAME + "action.EXPAND";

    /**
     * These extras carry resource ids of string arrays; onHandleIntent passes each id to
     * Resources.getStringArray, and a missing extra yields 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * all extras that are RES
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE_NAME + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Runs on the main thread for every startService call, so a cancel takes effect while an
     * earlier intent is still being processed on the worker thread instead of waiting in the queue
     * behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is cancelled by writing its state field directly; loadPlaylist and
                // onHandleIntent later read this through isCancelled.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also leads to onDestroy, which cancels the loader and expander
            // once more if they are still active.
            stopSelf();

        }
        // Every intent, including a cancel, is passed on to be queued; onHandleIntent does nothing
        // for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The name is used for the IntentService worker thread.
     */
    public Radio241081_PlaylistManager() {
        super("Radio241081_PlaylistManager");
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an intent that loads the given playlist file without a maximum age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, because loadPlaylist only compares ages
        // when maxAgeMillis is greater than 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio241081_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets receivers register for broadcasts whose actions start with this prefix.
     */
    public static String getActionPrefix() {
        return BROADCAST_BASE_NAME;
    }

    /**
     * Returns the playlist only when loading was neither cancelled nor failed and the file is not
     * too old; in every other case it returns null and leaves the reason in status, except on
     * cancel, where status is left for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus;
        Playlist pls = null;
        // Replacing the field makes this loader the one that onStartCommand and onDestroy cancel.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before loading, so age is measured from when the request began.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - this.loader.timestamp;
                    // Example with maxAgeMillis 86400000: a timestamp 90000000 ms before now gives
                    // age 90000000, which is greater, so the file is STALE and null is returned; a
                    // timestamp after now gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pls = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(pls);
                    }
                } else if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }
        return pls;
    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * get last known status from internal storage
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet; valueOf throws
        // IllegalArgumentException if the stored name matches no enum constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                PREFERENCES_INTERNAL_SERVICE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Sent only after a save has completed, with the filename so receivers can tell which file was
     * written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * save status in private shared preferences so it can be read by getStatus
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so the new status can be read through getStatus once this
        // returns.
        SharedPreferences sp = this.getSharedPreferences(
                PREFERENCES_INTERNAL_SERVICE, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * sets the current playlist
     */
    static void setCurrentPlaylist(Playlist pls) {
        // Lets other code set the playlist that later expand and save intents work on.
        Radio241081_PlaylistManager.currentPlaylist = pls;
    }

    /**
     * A null playlist or a null or empty filename skips the save and falls through to the
     * ERROR_SAVING path; a successful save returns early so the error broadcast is not sent.
     */
    private void savePlaylist(Playlist pls, String filename) {
        if (pls != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to save and replaces the field, so cancellation now
            // targets this save.
            this.loader = new Playlist.PlaylistLoader(pls);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input and after an IOException from save.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field feeds broadcasts and onDestroy, and the stored copy feeds the static queries, so
     * both must always be updated together here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(KEY_STATUS, status);
    }

//////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return Radio241081_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last status any run of the service set, even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio241081_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio241081_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio241081_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is loading or saving is cancelled unless status is SAVING, which lets a save
     * in progress finish; an expander is cancelled only while it is pending or running.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles commands to load a playlist file, to expand the current playlist
     * or to save the current playlist to a file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; newLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist pls = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel may show up as the service flag, the loader state or the expander
                    // state; any of them turns the result into CANCELLED_LOADING with an error
                    // broadcast.
                    if (this.cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (pls != null) {
                            if (pls != null) {
                                Intent i = new Intent();
                                i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as current before the broadcast goes out, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                Radio241081_PlaylistManager.currentPlaylist = pls;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, pls.id);
                                this.broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The status extra tells receivers why no playlist came back: STALE,
                            // NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, this.status.name());
                            i.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without any
                    // attempt to load.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist pls = Radio241081_PlaylistManager.currentPlaylist; // do before can be cancelled
                if (pls != null) {
                    String plsId = pls.id;
                    Playlist expandedPlaylist = null;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean save = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, pls.id);
                        return;
                    } else if (pls != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id, title and
                            // metadata and builds a new playlist with the tracks from the four
                            // string arrays added.
                            this.expander = new Playlist.PlaylistExpander(pls.id, pls.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);
                                this.expander.description = pls.description;
                                this.expander.info = pls.info;
                                this.expander.creator = pls.creator;
                                this.expander.image = pls.image;
                                expandedPlaylist = this.expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is never published even
                    // if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plsId);
                    } else if (expandedPlaylist != null) {
                        // The order is: status EXPANDED, AudioService notified, current playlist
                        // replaced, broadcast sent, then the optional save.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio241081_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                        if (save) {
                            // The save changes status again to SAVED or ERROR_SAVING and sends its
                            // own broadcast.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, plsId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error is sent
                    // without a filename or id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; it saves whatever the
                // current playlist is at this moment.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Radio241081_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
