/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader and makes the result the shared currentPlaylist. An EXPAND builds a new
 * playlist from currentPlaylist plus four string-array resources and can save it afterwards, and a
 * SAVE writes currentPlaylist to a file. Each step records a PlaylistStatus both in the status
 * field and in shared preferences, so other components can query progress through the static
 * helpers. A CANCEL is caught in onStartCommand on the main thread and flags the running loader or
 * expander, which the worker checks once its call returns.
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

public class Radio210762_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio210762.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * the same process get them, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
			"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
			"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX +
			"broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	/**
	 * EXTRA_STATUS holds a PlaylistStatus name, which receivers can turn back into the enum with
	 * valueOf.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

	/**
	 * This preferences file holds only the last status, under KEY_STATUS, so the status outlives
	 * the service instance and the static helpers can read it without a reference to the service.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio210762.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Because it is static, the playlist set by a load or an expand stays available to later
	 * intents and to other classes in the package after this instance is destroyed. EXPAND and
	 * SAVE act on whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread, so this field and the three below are volatile to make writes from one thread
	 * visible to the other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the current load, or, during a save, a loader wrapping the playlist
	 * being written. onDestroy uses status SAVING to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so once it is set
	 * every later LOAD or EXPAND handled by this instance reports a cancel.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio210762_PlaylistManager() {
		super("Radio210762_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// Unlike the loader, the expander is cancelled whatever the current status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit() in saveStatus writes synchronously, so a component polling getStatus sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context without a
	 * service instance. A missing key yields UNKNOWN, and a stored name that is not in
	 * PlaylistStatus makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				storedStatus = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return storedStatus;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return storedStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
		// helpers return true.
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());			
				editor.commit();
			}
		}
	}
	
	/**
	 * Builds an explicit intent for this service. maxAge 0 turns off the staleness check, which
	 * needs maxAge > 0, so a file of any age loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = null;
		result = new Intent(ACTION_LOAD, null, context, Radio210762_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough. Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
				
		if (loader != null) {
			try {
				long startt = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Returns null. A failure is stored as ERROR_LOADING; onHandleIntent decides how
				// to report a cancel.
				if (loader.isCancelled() || loader.hasFailed()) {
					// We were told to cancel and/or stop receiving playlist data
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from when the load started. For example, with maxAge
					// 86,400,000 (24 h) and a file written 25 h earlier, the age is 90,000,000, so the
					// result is STALE. A negative age, where the timestamp is in the future, is
					// also STALE.
					long age = (startt - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sets
						// currentPlaylist and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A missing playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the write goes through a loader wrapping the playlist,
	 * kept in the loader field. On success the status ends as SAVED and the broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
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

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Callers set status first, because this broadcast carries status.name() as EXTRA_STATUS. The
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, 86,400,000 ms (24 h) applies. Intents from
				// createLoadIntent carry 0 and skip the check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);

				// setStatus comes before broadcastError, so the broadcast reports ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge); 

					// Any of three signals counts as a cancel: the instance flag, a cancelled
					// loader, or a cancelled expander left from an earlier EXPAND. A cancel
					// overrides the status loadPlaylist stored and sends an error broadcast
					// instead of NOT_LOADED.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {					
						if (playlist != null) {
							if (playlist != null) {
								Intent in = new Intent();
								in.setAction(BROADCAST_PLAYLIST_LOADED);
								in.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published as the shared playlist before the
								// broadcast, so receivers reacting to LOADED can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								in.putExtra(EXTRA_FILENAME, filename);
								in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(in);
							}
						} else {
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							in.putExtra(EXTRA_STATUS, status.name());
							in.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(in);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pri = currentPlaylist;
				// With no playlist loaded, the else branch sets ERROR_EXPANDING and sends an error
				// carrying neither a filename nor an id.
				if (pri != null) {
					Playlist playlist = null;
					// Captured here so the cancel and error broadcasts below name the source
					// playlist.
					String playlistId = pri.id;
					
					// Each id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that names no array, so the caller
					// must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty. A
					// null filename still passes this test, then fails in savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A CANCEL that arrived before expansion began stops here, before any expander
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pri.id);
						return;
					} else if (pri != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The source id and title go to the constructor, and description,
							// creator, image and info are copied before build, so these carry over
							// from the loaded playlist.
							this.expander = new Playlist.PlaylistExpander(pri.id, pri.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = pri.description;
								expander.creator = pri.creator;
								expander.image = pri.image;
								expander.info = pri.info;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						playlist = null;
					}

					// A cancel during the build is found afterwards through the expander and
					// reports CANCELLED_EXPANDING even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Receives the expanded playlist. currentPlaylist
							// becomes playlist below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent in = new Intent();
								in.setAction(BROADCAST_PLAYLIST_EXPANDED);
								in.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(in);
							}
							
							// The save runs after the EXPANDED broadcast and moves status on to
							// SAVING and then SAVED or ERROR_SAVING, so the stored status no
							// longer reads EXPANDED.
							if (saveAfter) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. With no currentPlaylist it reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here in IntentService					
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent takes intents one
			// at a time, so a queued CANCEL would only run after the current load or expansion
			// finished. The intent is still passed to super and queued, and onHandleIntent ignores
			// it there.
			if (ACTION_CANCEL.equals(action)) {
		        cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		        if (expander != null) {
		        	expander.cancel();
		        }
		        // Stopping leads to onDestroy, which also cancels any pending or running loader or
		        // expander.
		        stopSelf();				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Exposes the prefix so code outside the class can recognise this service's action and
	 * broadcast names.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
