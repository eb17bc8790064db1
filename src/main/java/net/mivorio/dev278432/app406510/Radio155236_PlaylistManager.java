/*
 * Runs playlist work as queued intents on one worker thread. LOAD reads a file into a playlist,
 * EXPAND builds a larger playlist from the loaded one plus string-array resources, and SAVE writes
 * the loaded playlist to a file. Each step records its phase in the status field and, through
 * setStatus, in shared preferences, which the static readStatus helpers let other components
 * query. Results go out as local broadcasts carrying a filename, playlist id or status name. The
 * static loadedPlaylist hands work from step to step, and CANCEL is acted on in onStartCommand on
 * the main thread, ahead of the queue.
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
 * An {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results through local broadcasts.
 */
public class Radio155236_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances; set by a successful LOAD or EXPAND and by setLoadedPlaylist, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	protected static String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio155236.PlaylistManager.";
	protected static String PREFS = "net.mivorio.dev278432.app406510.Radio155236.PlaylistManager";
	
	/**
	 * These are volatile because onStartCommand and onDestroy read them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	public Radio155236_PlaylistManager() {
		super("Radio155236_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0, so loadPlaylist accepts the stored playlist however old it is; an
	 * intent without this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio155236_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the status last committed by setStatus, or UNKNOWN if none was stored; valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences state = context.getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
    	if (state != null) {
    		if (state.contains("STATUS")) {
    			String valueName = state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			result = PlaylistStatus.valueOf(valueName);
    		}
    	}
    	return result;
	}

	static boolean isLoading(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here as well as in isLoading.
	 */
	static boolean isSaving(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context){
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Loads the playlist stored in the given file.
	 * @param filename file to load the playlist from
	 * @param maxAgeMillis maximum accepted age of the stored playlist; 0 or less accepts any age
	 * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not add
				// to the measured age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A playlist is built only if the loader is neither cancelled nor done. Otherwise
				// null is returned; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()){
					long age = timeNow - loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
					// timeNow, the age is over the limit, so the status is STALE and null is
					// returned; a timestamp later than timeNow gives a negative age, which is also
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		
		return playlist;
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends the current status field as STATUS, so callers assign status first; a null filename or
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after it sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences state = getSharedPreferences(PREFS,  Context.MODE_PRIVATE);
    	if (state != null) {
    		SharedPreferences.Editor editor = state.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or no playlist, fails before anything is written. On success,
	 * SAVED is set and PLAYLIST_SAVED is sent; on IOException, ERROR_SAVING is set and an ERROR
	 * broadcast is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist == null || filename == null || "".equals(filename)){
			status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		} else {
			status = PlaylistStatus.SAVING;
			setStatus(status);

			// Wraps the given playlist in a loader, whose save method writes it to the file.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory field and the persisted copy in step; readStatus sees only the persisted
	 * copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
    public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running or pending load is marked cancelled, and
		// a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING){
			if (loader != null){
				if (loader.isRunning() || loader.isPending()){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null){
			if (expander.isRunning() || expander.isPending()){
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// Status stays LOADING until loadPlaylist sets an outcome.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// The default of 86,400,000 ms (24*60*60*1000, one day) applies only when the
				// extra is absent; createLoadIntent puts 0.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: even a playlist that loaded is dropped
					// and not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
						status = PlaylistStatus.CANCELLED_LOADING;
						setStatus(status);
						broadcastError(filename, null);
					} else if (playlist != null) {
			    		if (playlist != null) {
					    	Intent broadcast = new Intent();
					    	broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Stored before the broadcast is sent, so receivers calling
					    	// getLoadedPlaylist find it.
					    	loadedPlaylist = playlist;
					    	broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
					    	broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	localBroadcastManager.sendBroadcast(broadcast);
			    		}
					} else {
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// status here holds the outcome set by loadPlaylist, such as STALE,
				    	// NOT_FOUND or ERROR_LOADING.
				    	broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
				    	broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", filename);
				    	localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Reads the shared field once, so the rest of this step works on one snapshot.
				Playlist source = loadedPlaylist;
				if (source != null) {
					String playlistId = source.id;
					
					// Each resource id is 0 when its extra is missing.
					int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so a save can be requested with null;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						playlist = null;
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources == null){
							playlist = null;
						} else {
							// The expander starts from the source's id and title and copies its
							// description, image, creator and info. The four resource arrays are
							// then added as tracks.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander == null) {
								playlist = null;
							} else {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								
								expander.description = source.description;
								expander.image = source.image;
								expander.creator = source.creator;
								expander.info = source.info;
								playlist = expander.addTracks(files, titles, descriptions, trackTypeNames).build();
							}
						}
					} else {
						playlist = null;
					}
					// A cancel during addTracks or build shows up here and takes priority over any
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null){
							status = PlaylistStatus.EXPANDED;
							setStatus(status);
							// AudioService receives the expanded playlist before the broadcast and
							// before any save.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
						    	Intent broadcast = new Intent();
						    	broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						    	loadedPlaylist = playlist;
						    	broadcast.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						    	localBroadcastManager.sendBroadcast(broadcast);
							}
							// savePlaylist then moves status on from EXPANDED to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(playlist, filename);
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							setStatus(status);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With nothing loaded to expand, the error broadcast carries neither a
					// filename nor an id.
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				status = PlaylistStatus.SAVING;
				setStatus(status);
				String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds at this moment; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so a load or expansion
			// already running on the worker can be stopped. The CANCEL intent is still passed on
			// for queuing, and onHandleIntent ignores it.
			if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
