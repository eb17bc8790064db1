/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores progress as a PlaylistStatus name in
 * private SharedPreferences, where static helpers such as isLoading and getStatus can read it from
 * any component. A single static currentPlaylist links the actions: a successful load or expand
 * stores its result there, and EXPAND and SAVE take their input from it, so one of those (or
 * setCurrentPlaylist) must come first. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which flags the running work through volatile fields.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio188161_PlaylistManager extends IntentService {

    // ACTIONS may be received by this intent service
    private static final String CLASS_NAME = Radio188161_PlaylistManager.class.getSimpleName();
    /**
     * Every request action starts with this prefix, which getActionPrefix exposes; broadcast
     * actions extend it too, so a prefix match covers both requests and broadcasts.
     */
    private static final String ACTION_BASE = "net.mivorio.dev278432.app406510.Radio188161.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // BROADCAST ACTIONS sent by this intent service as local broadcasts
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Parameters extras and used in broadcasts
    private static final String EXTRA_BASE = "net.mivorio.dev278432.app406510.PlaylistManager.";
    /**
     * Extra keys use a different prefix from ACTION_BASE, so getActionPrefix does not yield them.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    // PREFERENCES keys
    private static final String PREF_BASE = "net.mivorio.dev278432.app406510.Radio188161.PlaylistManager";
    /**
     * The key can stay short because the preferences file named by PREF_BASE already scopes it;
     * its value is a PlaylistStatus name().
     */
    private static final String PREF_STATUS = "STATUS";


    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty.
     * It is written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set, used for broadcast extras; the static getters read
     * the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread; nothing clears
     * it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for loading and also for saving, so cancelling in onStartCommand or
     * onDestroy hits whichever operation last assigned it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Keeps its value after an EXPAND finishes, so a later LOAD on the same instance still sees
     * that expander's cancelled state.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static Intent buildLoadIntent(final Context context, final String loadFromFile) {
        final Intent intent = new Intent(Radio188161_PlaylistManager.ACTION_LOAD, null, context, Radio188161_PlaylistManager.class);
        intent.putExtra(Radio188161_PlaylistManager.EXTRA_FILENAME, loadFromFile);
        // Zero turns off the age check in loadPlaylist, so a file requested through this intent
        // loads however old it is; without the extra, onHandleIntent defaults to one day.
        intent.putExtra(Radio188161_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end by
     * saving its result.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and after the service has stopped; it returns UNKNOWN when no status was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_BASE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            final String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusString);
        }
        return retval;
    }

    /**
     * Lets a caller set the playlist that EXPAND and SAVE work on without running a LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio188161_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio188161_PlaylistManager.currentPlaylist;
    }

    public Radio188161_PlaylistManager() {
        super(Radio188161_PlaylistManager.CLASS_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them; every broadcast method depends on this being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // work already running on the worker thread instead of waiting behind it.
        if ((intent != null) && Radio188161_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // The CANCEL intent is still passed to super and queued after stopSelf; onHandleIntent
            // then ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running so a write in progress is not cut off, while the
        // expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING)
            if ((playlistLoader != null)
                    && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null)
                && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio188161_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Status is persisted before any work, so isLoading reports true right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 1 day default
                // A missing or empty filename fails without reading storage; broadcastError omits
                // only a null filename, so an empty one is still sent.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; the
                    // branches below only choose which broadcast reports it.
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a returned playlist, and the expander checked here
                    // may be one left from an earlier EXPAND.
                    if (cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                        broadcastPlaylistLoaded(playlist, filename);
                    else
                        broadcastPlaylistNotLoaded(filename);
                }
            } else if (Radio188161_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so an earlier LOAD or
                // setCurrentPlaylist is required.
                final Playlist fromPlaylist = Radio188161_PlaylistManager.getCurrentPlaylist();
                if (fromPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = fromPlaylist.id;
                Playlist newPlaylist = null;
                boolean save = false;
                // Four string-array resource ids supply the parallel lists passed to addTracks;
                // each is 0 when its extra is absent.
                final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving after expanding; a null filename still reads
                // the flag, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename))
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived after this intent was queued stops it here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (fromPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new expander replaces any earlier one in the field so cancellation
                        // reaches it; the fields copied below keep the source playlist's
                        // description, image, creator and info.
                        playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.title);
                        if (playlistExpander != null) {// get specifications
                            final String[] files = resources.getStringArray(resIdFiles);
                            final String[] titles = resources.getStringArray(resIdTitles);
                            final String[] descs = resources.getStringArray(resIdDescriptions);
                            final String[] types = resources.getStringArray(resIdTrackTypes);
                            playlistExpander.description = fromPlaylist.description;
                            playlistExpander.image = fromPlaylist.image;
                            playlistExpander.creator = fromPlaylist.creator;
                            playlistExpander.info = fromPlaylist.info;
                            newPlaylist = playlistExpander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                // A cancel during building is checked before success, so a partly built playlist
                // is never broadcast.
                if ((playlistExpander != null)
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // broadcastPlaylistExpanded also makes newPlaylist current, so a later SAVE
                    // intent saves the expanded playlist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // Saving moves status on from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING, with its own broadcast after the expanded one.
                    if (save)
                        savePlaylist(newPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Radio188161_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = Radio188161_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (Radio188161_PlaylistManager.ACTION_CANCEL.equals(action))
                // cancellation is handled in onStartCommand()
                ;
        }
    }

    /**
     * Returns a playlist only if the loader neither finished nor failed and the data is young
     * enough. Otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
     * the loader was cancelled.
     */
    private Playlist loadPlaylist(final String loadFromFile, final long maxAge) {
        Playlist playlist = null;
        // A new loader per request, stored in the field so CANCEL and onDestroy can reach it
        // during the load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from before loading, so load time does not count. Example:
                // maxAge 86400000 with a timestamp 90000000 ms before at gives age 90000000, over
                // the limit, so the status is STALE and null is returned. A negative age, where
                // the timestamp is after at, is also STALE.
                final long at = System.currentTimeMillis();
                playlistLoader.load(this, loadFromFile);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    final long age = at - playlistLoader.timestamp;
                    if (maxAge <= 0) {        // max age not applied
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else if ((age >= 0) && (age <= maxAge)) {     // expected
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else   // out of date
                        setStatus(PlaylistStatus.STALE);
                } else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before its superclass IOException or Java
                // rejects the unreachable catch; this gives a missing file NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist toSave, final String toSaveToFile) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if ((toSave != null) && (toSaveToFile != null) && (!"".equals(toSaveToFile))) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save in playlistLoader while status is SAVING is what makes onDestroy
            // leave it running.
            playlistLoader = new Playlist.PlaylistLoader(toSave);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, toSaveToFile);
                // Reached only when save returns normally; an IOException falls through to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(toSaveToFile);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toSaveToFile, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // Both copies are updated together: the field feeds broadcast extras and the preference
        // feeds getStatus.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver calling getCurrentPlaylist sees the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
        // receivers can tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null values are left out, so receivers can tell the operation from the extras: load and save
     * errors carry a filename, expand errors carry a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_BASE, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so getStatus in another component
                // sees the new status as soon as setStatus returns.
                editor.commit();
            }
        }
    }
}
