/*
 * Runs playlist loading, expansion and saving as queued commands on an IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. It calls loadPlaylist or savePlaylist, or builds an expanded playlist from four
 * string-array resources, and then sends a loaded, not-loaded, expanded, saved or error broadcast.
 * Each status change is written both to a volatile field and to private shared preferences, so
 * other components can poll it through the static getStatus helpers. Expand and save work on a
 * static playlist that a load, an expand or setLoadedPlaylist must have stored first. A cancel
 * intent is acted on at once in onStartCommand on the main thread, and the worker checks the
 * shared flags afterwards.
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

public class Radio77429_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which IntentService runs before any intent is handled, so every broadcast
     * method can rely on it being present.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Private preferences file holding the persisted status under the key STATUS, readable by the
     * static helpers even when no service instance exists.
     */
    private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77429.PlaylistManager";

    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77429.PlaylistManager.";

    // Extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.";

    // Actions incoming (commands)...
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Command actions are private; createLoadIntent is the only builder here, and it produces only
     * LOAD.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Actions outgoing (broadcasts)...
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with it rather
     * than with a context to hear them.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Other Extras...
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds; zero or less disables the staleness check in
     * loadPlaylist, and onHandleIntent uses 86400000 when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    // Extras used for playlist expansion...
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Each of these extras is read as the int id of a string-array resource; a missing one
     * defaults to 0, which getStringArray rejects with Resources.NotFoundException, so an expand
     * request needs all four.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread; loader holds the loader for both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared here, so afterwards every load and expand on
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status; broadcasts read this field, while the static queries read
     * the preference copy that setStatus writes alongside it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a service instance; broadcastLoaded and broadcastExpanded replace it
     * before notifying receivers.
     */
    private static Playlist loadedPlaylist;

    public Radio77429_PlaylistManager() {
            super("Radio77429_PlaylistManager");
    }

    // ****************************************************************
    // METHODS USED BY OTHER OBJECTS TO INVOKE MANAGER

    static Intent createLoadIntent(Context context, String filename) {
        // The zero max age set below turns off the staleness check, so a successful read from this
        // intent is reported FRESH.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio77429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
            return ACTION_PREFIX;
    }



	// ****************************************************************
    // INTERNAL METHODS TO DO A LOT OF THE WORK

    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        // Returns null for stale, missing, cancelled or failed reads; the caller tells these apart
        // through status and the loader's own flags.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null){
                try {
                    // Captured before load starts, so age is measured from when the request began.
                    final long TIME_NOW = System.currentTimeMillis();
                    loader.load(this, filename);

                    // On a cancelled or failed open, the playlist stays null. The status stays
                    // LOADING after a cancel and becomes ERROR_LOADING after a failure.
                    if (!loader.isCancelled() && !loader.hasFailed()) {
                        long ageMS = TIME_NOW - loader.timestamp;
                        // Example: with maxAgeMS 86400000 and a timestamp 90000000 ms before
                        // TIME_NOW, ageMS is 90000000, above the limit, so STALE is set and null
                        // returned; a timestamp later than TIME_NOW gives a negative age and is
                        // also stale.
                        if (maxAgeMS > 0L && (ageMS < 0L || ageMS > maxAgeMS)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService gets the playlist here, before the cancel check in
                            // onHandleIntent, so it is told even if that load then ends as
                            // CANCELLED_LOADING.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } catch (FileNotFoundException e) {
                    // Caught before its parent IOException so a missing file reports NOT_FOUND
                    // instead of ERROR_LOADING.
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
        }
        return playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    // Reads the last status stored in the preferences...
    static PlaylistStatus getStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no STATUS key the result is UNKNOWN; valueOf throws IllegalArgumentException if the
        // stored text names no PlaylistStatus constant.
        if (prefs != null && prefs.contains("STATUS")){
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read preferences on each call, so they reflect the last status committed by
     * any instance, including one already destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING below, and the
        // error broadcast then carries whatever filename was given.
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Saving is done through a loader; storing it in the shared field lets onDestroy see
            // it, where the SAVING status keeps it from being cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null){
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                // Returns so a successful save never reaches the error lines after the if block;
                // an IOException falls through to them.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status){
        // Callers set the status before any broadcastError, so the STATUS extra carries the new
        // value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String keyName, PlaylistStatus status){
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                prefsEditor.putString(keyName, status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // already sees the new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(ACTION_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);

        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null){
            result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(result);
    }

    // ****************************************************************
    // SERVICE LIFECYCLE METHODS

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override public void onDestroy() {
        // A running save shares the loader field, so the loader is left alone while status is
        // SAVING; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as soon as the intent arrives, so it can flag work the worker
        // thread is busy with; the intent still goes to super and reaches onHandleIntent, where it
        // does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf without a start id stops the service even if other commands were started
            // after this one.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty filename still
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)){
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);

                    // The cancel may come from the flag, the loader, or an expander left from an
                    // earlier expand on this instance; any of them ends the load as
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }


                    // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                    // left by a cancelled loader; the STATUS extra says which.
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    }
                    else {
                        Intent result = new Intent();
                        result.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // Note: we return status so we know if it was old or missing
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist stored by the last load, expand or
                // setLoadedPlaylist, not on one named in the intent.
                Playlist playlist = getLoadedPlaylist();

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" with the flag true gives false; a null filename keeps
                    // the flag as sent, and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist...
                    Playlist expandedPlaylist = null;
                    // Checked once before resource work; a cancel arriving during expansion is
                    // seen only through expander.isCancelled below.
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the arrays are read so a cancel from
                            // onStartCommand or onDestroy can reach this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the playlist's properties over to the expander
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.creator = playlist.creator;
                                currentExpander.image = playlist.image;
                                currentExpander.description = playlist.description;
                                currentExpander.info = playlist.info;
                                // The loaded playlist stays in loadedPlaylist until
                                // broadcastExpanded replaces it with this result.
                                expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel here discards any built playlist, so neither AudioService nor
                    // receivers get it.
                    if (expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null){
                        // After EXPANDED, a requested save moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the expanded playlist
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null){
                            broadcastExpanded(expandedPlaylist);
                        }

                        //  If we're asked to save the expanded playlist, do it now...
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist there is no id to report, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded even when savePlaylist then rejects its arguments and
                // switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(ACTION_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before sending so receivers that call getLoadedPlaylist on receipt already
            // see this playlist.
            setLoadedPlaylist(playlist);

            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null){

            Intent result = new Intent();
            result.setAction(ACTION_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);

            // The expanded playlist replaces the loaded one, so a later save or expand works on
            // the expanded version.
            setLoadedPlaylist(playlist);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(result);
        }
    }



}
