/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: start intents are
 * queued and handled one at a time on a worker thread by onHandleIntent, while onStartCommand sees
 * each intent first on the main thread so a CANCEL can flag the running loader or expander at
 * once. Each step records a PlaylistStatus through setStatus, which keeps it in a field and
 * commits it to shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it without a service instance. Outcomes go out as local broadcasts whose actions share
 * ACTION_PREFIX. The static currentPlaylist, set by a successful load or expand, is what EXPAND
 * and SAVE act on, so a LOAD or setCurrentPlaylist must come first.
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

public class Radio159948_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio159948.PlaylistManager.";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these and flag them as
	 * cancelled while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and the static accessors; null until a load, an expand or
	 * setCurrentPlaylist supplies a playlist.
	 */
	private static Playlist currentPlaylist;

	public Radio159948_PlaylistManager() {
		super("Radio159948_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio159948_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age
		// counts as fresh.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the playlist and returns it only if it is recent enough, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING on the way; the caller tells cancellation apart from these by
	 * checking the loader afterwards.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before reading starts, so a CANCEL arriving meanwhile can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent loading does not add to the age.
				long local_now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the header read was cancelled, the status is left as it was (LOADING); if it
				// failed, the status becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = local_now - loader.timestamp;
					// With a max of 86400000 and a timestamp 1000 ms before now, age is 1000 and
					// the playlist is FRESH; a timestamp later than now gives a negative age and
					// STALE.
					if (maxAgeMillis <= 0l || age <= maxAgeMillis && age >= 0l) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts the load.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that persistStatus writes.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("net.mivorio.dev278432.app406510.Radio159948.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a constant; the
			// stored names come from setStatus.
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	private void sendPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the failing status before calling this.
		intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev278432.app406510.Radio159948.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				edit.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast, without touching the loader.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy skips cancelling it while the status is SAVING, so
		// a save can finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(fileName, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = loadStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Marks a running or pending loader cancelled unless a save is under way.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((Radio159948_PlaylistManager.ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets a limit of 86400000 ms; createLoadIntent
				// always passes 0.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

				// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
				// rather than PLAYLIST_NOT_LOADED; an expander left cancelled also counts.
				if (cancelled || loader != null && loader.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(fileName, null);
					return;
				}
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					loaded.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
					loaded.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(loaded);
				} else {
					Intent notLoaded = new Intent();
					notLoaded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					notLoaded.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
					notLoaded.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else if ((Radio159948_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a setCurrentPlaylist call during expansion does not
				// change the target.
				Playlist local_target = currentPlaylist;
				if (local_target != null) {
					Playlist local_result = null;
					final String local_targetid = local_target.id;
					final int local_descriptions_resid = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int local_files_resid = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
					final int local_titles_resid = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int local_track_types_resid = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save_playlist = intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, local_target.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and title and
							// takes its description, image, creator and info, then appends tracks
							// from four parallel string-array resources named by the intent
							// extras.
							this.expander = new Playlist.PlaylistExpander(local_target.id,
									local_target.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(local_files_resid);
								final String[] titles = resources
										.getStringArray(local_titles_resid);
								final String[] descriptions = resources
										.getStringArray(local_descriptions_resid);
								final String[] trackTypes = resources
										.getStringArray(local_track_types_resid);
								this.expander.description = local_target.description;
								this.expander.image = local_target.image;
								this.expander.creator = local_target.creator;
								this.expander.info = local_target.info;
								local_result = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A CANCEL during the build wins over a result, even a finished one.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, local_targetid);
						return;
					}
					if (local_result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(local_result);
						Intent expanded = new Intent();
						expanded.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast. AudioService above was given the expanded
						// playlist.
						currentPlaylist = local_result;
						expanded.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", local_result.id);
						broadcastManager.sendBroadcast(expanded);
						// Saving happens after the EXPANDED broadcast; its own SAVED or error
						// broadcast follows.
						if (save_playlist) {
							savePlaylist(local_result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, local_targetid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if ((Radio159948_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ((Radio159948_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// the actual cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent reaches the worker queue, so it can cancel
		// work that onHandleIntent is still doing.
		if (intent != null && (Radio159948_PlaylistManager.ACTION_PREFIX + "action.CANCEL")
				.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed on to super, which queues it for onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
