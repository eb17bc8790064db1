/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast whose action is getPrefix() plus a broadcast name. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through the static isLoading, isExpanding, isSaving and readStatus
 * helpers. The static lastPlaylist carries data between requests. A successful load or expand
 * stores its result there, expand uses it as its source, and save writes it out, so expand and
 * save only succeed after something has filled it. Cancel requests skip the queue in
 * onStartCommand and act through the volatile cancelled flag, the loader and the expander.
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

public class Shoutcastradio_1584017677_842161311c_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; sendErrorBroadcast and the not-loaded
     * broadcast read it to report which stage failed and why.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance; an IntentService stops once its queue is empty,
     * and a later request handled by a new instance still sees this value.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this, and nothing here resets it, so afterwards every load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so it works from any component without holding a service
     * instance; EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving as well, so during an expand both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key was never written; otherwise the stored string is a
     * constant name written by putStatus and is turned back into the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must match the one in putStatus.
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Maximum age in milliseconds of the saved playlist. A value of 0 or less disables the age check. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file of any age is
     * accepted; the 24-hour default in onHandleIntent applies only to intents that omit this
     * extra.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1584017677_842161311c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Shoutcastradio_1584017677_842161311c_PlaylistManager() {
        super("Shoutcastradio_1584017677_842161311c_PlaylistManager");

    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Lets other classes seed or replace the playlist that later expand and save requests will
     * use.
     */
    static void setLastPlaylist(final Playlist lastPlaylist) {
        Shoutcastradio_1584017677_842161311c_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, since savePlaylist reuses the loader
        // field for writing; in other states a pending or running loader is marked cancelled,
        // which loadPlaylist checks through isCancelled.
        if (!(status == PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    // Request loader cancel even if not currently running
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which cancels the loader and expander again if they
                // are still pending or running.
                stopSelf();
                // This command is immediate.
            }
        }
        // The cancel intent is still passed to the superclass and so queued; onHandleIntent
        // ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is persisted before the filename check, so a missing or empty filename
                // moves it from LOADING straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, since the cancel arrives on
                // another thread; a playlist loaded just then is discarded and lastPlaylist keeps
                // its old value.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so a receiver can fetch it with
                        // getLastPlaylist and match it against the id extra.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(Shoutcastradio_1584017677_842161311c_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Shoutcastradio_1584017677_842161311c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Shoutcastradio_1584017677_842161311c_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Shoutcastradio_1584017677_842161311c_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Shoutcastradio_1584017677_842161311c_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setLastPlaylist call from another thread does not change
                // the source partway through the expand.
                final Playlist source = lastPlaylist;
                String playlistId = null;
                int stringResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (source != null) {
                    playlistId = source.id;
                    stringResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the boolean extra and a filename that is not empty; a null
                    // filename passes this test and then makes savePlaylist report ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // The null case of source has already returned above, so only the cancelled flag
                // can send control to the CANCELLED_EXPANDING branch.
                if (!cancelled && source != null) {
                    Resources res = getResources();
                    if (res == null) {
                        playlist = null;
                    }

                    else {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander == null) {
                            playlist = null;
                        }

                        else {
                            // The four arrays are handed to addTracks together; each resource id
                            // defaults to 0 when its extra is absent.
                            String[] files = res.getStringArray(stringResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The local copy is used for the rest of this block, while the field
                            // stays set so that a cancel can reach the same expander.
                            Playlist.PlaylistExpander expander = this.expander;
                            // Metadata that the constructor does not take is copied from the
                            // source, so the expanded playlist keeps the source's creator, image,
                            // description and info.
                            expander.creator = source.creator;
                            expander.image = source.image;
                            expander.description = source.description;
                            expander.info = source.info;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, source.id);
                    return;
                }
                // Catches a cancel that arrived while tracks were being added, after the cancelled
                // flag was last checked.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set before the optional save, so with saveAfterExpanding the
                    // status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(Shoutcastradio_1584017677_842161311c_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                return;
            }  else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; when no load or expand has
                // filled it, savePlaylist reports ERROR_SAVING.
                savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
                // Status is set by savePlaylist.
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Intentionally left blank; handled immediately in onStartCommand().
                return;
            }
        }

        return;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        // Each rejected case sends an error broadcast, which carries the filename extra only when
        // the filename is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is the field onDestroy checks against SAVING before
            // cancelling.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load starts, so a slow load does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                Playlist playlist = null;
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000 and timestamp 4,000 give a diff of 6,000. With
                    // maxAgeMillis 5,000 that is STALE; with 0 the check is skipped and the
                    // playlist is returned. A timestamp later than now gives a negative diff and
                    // also counts as stale.
                    long diff = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * The field and the preferences are updated together, so the service's broadcasts and
     * readStatus report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status read here is the one the caller has just set, so receivers learn which stage
        // failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Shoutcastradio_1584017677_842161311c.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                ed.commit();
            }
        }
    }
}
