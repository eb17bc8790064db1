/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in the status field and
 * also written to private shared preferences, so other components can query it through the static
 * getStatus helpers even when no instance is alive. A successful load or expand stores its result
 * in the static currentPlaylist. Expand and save read that playlist, so they need a prior
 * successful load or a call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on
 * the main thread, which sets flags that the worker checks between steps.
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

public class Radio86589_PlaylistManager extends IntentService
{
	/**
	 * Used by getActionPrefix, which yields the common prefix of the ACTION_ and BROADCAST_ names;
	 * the EXTRA_ names use a different prefix without Radio86589.
	 */
	public static final String PACKAGE = "net.mivorio.dev278432.app406510.";
	public static final String PREFS_TAG = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager";

	public static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio86589.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RESOURCE_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes status while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so that a playlist loaded by one service instance is still there for a later expand
	 * or save, after the IntentService has stopped and been recreated.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix()
	{
		return PACKAGE + "Radio86589.PlaylistManager.";
	}

	public Radio86589_PlaylistManager()
	{
		super("Radio86589_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness test, because that test needs
	 * maxAgeMilliseconds > 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// No max age so always load
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status rather than a field, so any component with a ContextWrapper can
	 * call it without binding to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean is = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			is = true;

		return is;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean is = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			is = true;

		return is;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean is = false;

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.EXPANDING)
			is = true;

		return is;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, and any other loader work is marked cancelled so
		// the worker stops treating it as live.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after the load returns because a cancel from the main thread may
					// have arrived during it; the result is then discarded even if a playlist was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null result covers stale, not found and load errors; the status extra
						// lets receivers tell these apart.
						if (playlist == null)
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand given a currentPlaylist
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static reference into a local so that the rest of the expand works on
				// one playlist even if another thread replaces currentPlaylist.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					String playlistId = originalPlaylist.id;
					// All four array ids must be supplied; each defaults to 0, and that id is
					// passed straight to getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (originalPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// Kept in the field so that onStartCommand and onDestroy can
								// cancel it while addTracks runs.
								expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
								if (expander != null)
								{
									// Add the sources from the resources to the expander
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);

									// Copies the original's metadata so that the expanded playlist
									// keeps it.
									expander.image = originalPlaylist.image;
									expander.creator = originalPlaylist.creator;
									expander.info = originalPlaylist.info;
									expander.description = originalPlaylist.description;

									// Create a new playlist based on the plain sources and the info above
									playlist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel can land while tracks are being added, so it is checked after build
					// before anything is published.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist == null)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before any broadcast
							// receiver does.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist, so a later ACTION_SAVE writes the
								// expanded version.
								currentPlaylist = playlist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							// The save runs after the expanded broadcast, so status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
					}
				} // End if currentPlaylist was set
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save given flat playlist
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist holds; if none is set, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		} // Intent was not null
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field while status is SAVING, so onDestroy leaves it alone, but an
			// explicit cancel still sets its state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					// On a write failure the status becomes ERROR_SAVING and an error broadcast
					// carries the filename.
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory copy and the persisted copy together, so getStatus in another
	 * component matches this instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String prefName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, status.name());
				// commit writes synchronously, so the new status can be read as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status has been written yet; a stored name must match a PlaylistStatus
	 * constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Load the playlist first so its age can be checked before reading it
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// Only go on if the loader was neither cancelled nor done
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit, the status becomes STALE and null is
					// returned. A negative age, from a timestamp later than now, is also treated
					// as stale.
					long lastUpdate = now - loader.timestamp;

					if (maxAgeMilliseconds > 0 && (lastUpdate < 0 || lastUpdate > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Fresh
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is a subclass, which
				// lets a missing file report NOT_FOUND instead of a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status the caller last set, so receivers learn which failure occurred.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent compiledIntent = new Intent();
		compiledIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		compiledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		compiledIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(compiledIntent);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the worker's current request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is started when an Intent is sent via android.content.Context.startService
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Cancel other operations
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				// Stopping the service triggers onDestroy, which repeats the loader and expander
				// cancellation.
				stopSelf();
			}
		}
		// The superclass still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lets other code supply the playlist that later expand and save requests operate on, without
	 * loading it first.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
