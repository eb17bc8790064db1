/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file, building an
 * expanded playlist from string-array resources, and saving a playlist to a file. Results go out
 * as local broadcasts. Each status change is persisted to shared preferences so other components
 * can query it through the static readers without a service instance. A cancel intent is
 * intercepted in onStartCommand on the main thread and marks the running loader or expander as
 * cancelled. The job then checks for this once it returns. The last loaded or expanded playlist
 * sits in the static currentPlaylist, which EXPAND and SAVE read as their input.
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

public class Radio130593_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Only ever set to true, so once a cancel arrives every later LOAD or EXPAND handled by this
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;  // set in onStartCommand(); checked in onHandleIntent()
	
	/**
	 * Kept volatile because the main thread reads it in onDestroy while the worker thread writes
	 * it through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  

	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives a single service instance; getCurrentPlaylist and
	 * setCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;

	public Radio130593_PlaylistManager() {
		super("Radio130593_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper dereferences this manager, and onHandleIntent only runs after
		// onCreate, so it is always set by then.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the playlistLoader field for writing, so while SAVING the loader is
		// left alone and the save is not flagged as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// Handling cancel here, before the intent is queued, lets it reach a job already
			// running instead of waiting behind it. The intent is still passed to super and later
			// reaches onHandleIntent, where it is ignored.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();		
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
				// Without the extra, the maximum age is 3600*24*1000 = 86,400,000 ms (one day);
				// createLoadIntent passes 0, which turns the staleness check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600*24*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns because a cancel may have arrived while it
					// ran; any expander still held in the field also counts.
					if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled()) ) {
						// This overrides whatever status loadPlaylist set, even FRESH, and
						// currentPlaylist is not updated on this path.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// A null result means stale, not found, I/O error or a silent loader
							// failure; in the last case the status sent is ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				} else {
					// A null or empty filename ends here; broadcastError then omits the filename
					// extra when it is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// source partway through expansion.
				final Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist expandedPlaylist = null;

					final String sourcePlaylistId = sourcePlaylist.id;
					
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String mergedM3uFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because only the empty string is excluded;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = (!"".equals(mergedM3uFileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title); 
								if (playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResourceId);
									final String[] titles = resources.getStringArray(titlesResourceId);
									final String[] descriptions = resources.getStringArray(descriptionsResourceId);
									final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

									// The expander takes only the id and title in its constructor,
									// so the remaining metadata is copied across before the tracks
									// are added.
									playlistExpander.creator = sourcePlaylist.creator;
									playlistExpander.image = sourcePlaylist.image;
									playlistExpander.description = sourcePlaylist.description;
									playlistExpander.info = sourcePlaylist.info;
									expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
								}
							}
						}
					}

					// Checked after build because onStartCommand may cancel the expander while
					// addTracks is running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the expanded playlist before listeners
							// get the broadcast; the status then goes EXPANDED, then SAVING, then
							// SAVED or ERROR_SAVING if save is set.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							broadcastPlaylistExpanded(expandedPlaylist, sourcePlaylistId);

							if (save) {
								savePlaylist(expandedPlaylist, mergedM3uFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds at this moment, whether it was loaded,
				// expanded or set from outside; if it is null, the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}


	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh; every other outcome
	 * returns null and records its reason in the status. If the loader was cancelled, the status
	 * stays LOADING and the caller overrides it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long t0 = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With t0 = 100,000,000, timestamp = 10,000,000 and the default maxAge of
					// 86,400,000, age = 90,000,000 > maxAge, so the result is STALE. A timestamp
					// after t0 gives a negative age and is also STALE.
					long age = t0 - playlistLoader.timestamp;  
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);	
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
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

	private void savePlaylist(Playlist playlist, String outputFileName) {
		if (playlist == null || outputFileName == null || "".equals(outputFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader replaces the field that onDestroy inspects, which
			// is why onDestroy tests for the SAVING status.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, outputFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(outputFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(outputFileName, null);
				}
			}
		}
	}

	private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Carries a PlaylistStatus enum name, read from the status field at the moment the broadcast
	 * is sent.
	 */
	private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";

	private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;

	/**
	 * The broadcast takes its status from the field, so callers must call setStatus before calling
	 * this.
	 */
	private void broadcastError(String fileName, String sourcePlaylistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (sourcePlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		broadcastManager.sendBroadcast(intent);				
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String sourcePlaylistId) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only when a success broadcast is sent, so a cancelled or
			// failed job leaves the previous playlist in place.
			currentPlaylist = expandedPlaylist;
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);				
		}		
	}

	private void broadcastPlaylistLoaded(Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);				
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);				
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);				
	}

	/**
	 * Updates both the in-memory copy used by the broadcasts and the persisted copy used by
	 * readStatus in other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {

		SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME
						, Context.MODE_PRIVATE
						);        
				
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because this runs on the
				// worker thread; the status is readable as soon as the next broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * These read the persisted value, not an instance field, so they work when no service is
	 * running and reflect the last status written by any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null
				, context
				, Radio130593_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 fails the maxAge > 0 test in loadPlaylist, so the file is returned however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio130593_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME
						, Context.MODE_PRIVATE
						);        

		if (sharedPref != null && sharedPref.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that is not a current enum
			// constant; the contains check means the default is only a fallback.
			status = PlaylistStatus.valueOf(sharedPref.getString(STATUS
							, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_ keys, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio130593.PlaylistManager.";
	}
}
