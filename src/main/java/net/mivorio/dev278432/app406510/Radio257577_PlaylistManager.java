/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks from string-array resources, and saves a playlist to a file. Each
 * outcome is reported by a local broadcast. Each status change is also kept in shared preferences
 * so the static query methods can read it without a service instance. onHandleIntent picks the
 * branch by action. The static loadedPlaylist is filled by a load or expand, or by
 * setLoadedPlaylist, and EXPAND and SAVE rely on it. A cancel is handled in onStartCommand on the
 * main thread by setting volatile fields that the worker checks.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257577_PlaylistManager extends IntentService
{
	public Radio257577_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio257577_PlaylistManager");
	}
	
	/**
	 * Action suffixes; the full action is getActionPrefix() plus the suffix, as both the intent
	 * factory and onHandleIntent build it.
	 */
	static final String ACTION_LOAD						= "action.LOAD";
	static final String ACTION_EXPAND					= "action.EXPAND";
	static final String ACTION_SAVE						= "action.SAVE";
	static final String ACTION_CANCEL					= "action.CANCEL";

	/**
	 * Broadcast suffixes, also prefixed with getActionPrefix() before sending.
	 */
	static final String BROADCAST_PLAYLIST_LOADED		= "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED	= "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED		= "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED		= "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR					= "broadcast.ERROR";
	
	/**
	 * EXTRA_STATUS carries a PlaylistStatus name, so receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS			= "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME			= "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID				= "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID				= "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID		= "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID		= "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS	= "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID		= "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix()		
	{
		return "net.mivorio.dev278432.app406510.Radio257577.PlaylistManager.";
	}	

	static Intent createLoadIntent(Context context, String fileName)
	{
		// Explicit intent aimed at this service, so it runs through onStartCommand and then
		// onHandleIntent.
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio257577_PlaylistManager.class);
		intent.putExtra(Radio257577_PlaylistManager.EXTRA_FILENAME, fileName);
		// A maximum age of 0 disables the age check
		intent.putExtra(Radio257577_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, failed, cancelled or unreadable. After a
	 * cancelled load no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filePlaylistId, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in a field rather than a local so that a cancel in onStartCommand or onDestroy can
		// reach the running loader.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before the load starts, so the time spent reading the file is not counted
				// against the playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filePlaylistId);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a maximum age of 86,400,000 ms and a timestamp 90,000,000 ms
					// before now, newness is 90,000,000, which is over the limit, so the status
					// becomes STALE and null is returned.
					final long newness = now - loader.timestamp;
					// Too old, or saved with a timestamp in the future
					if (maxAgeInMillisecs > 0 && (newness < 0 || newness > maxAgeInMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told on the worker thread before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}							
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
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

	/**
	 * Preferences file holding the single FIELD_STATUS key, written by saveStatus and read by
	 * getStatus.
	 */
	static private final String STATUS_PREFERENCES_NAME	= "net.mivorio.dev278432.app406510.Radio257577.PlaylistManager";	
	static private final String FIELD_STATUS = "STATUS";
	
	/**
	 * Per-instance copy of the last status, used for the status extra in broadcasts; volatile
	 * because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which can stop between intents.
	 */
	private static Playlist loadedPlaylist;
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(FIELD_STATUS))
		{
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so callers checking either one also wait for an
	 * expansion.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean loading = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		
		return loading;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean saving = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean saving = false;
		
		final PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		
		return saving;
	}
	
	/**
	 * Set on the main thread and read on the worker thread, hence volatile. Nothing in this class
	 * clears it once it is set.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// A cancel is acted on here, before queuing, because the worker thread may be busy
			// with an earlier intent. The intent is still passed to super and later reaches
			// onHandleIntent, where it matches no branch.
			if ((getActionPrefix() + ACTION_CANCEL).equals(intent.getAction()))
			{				
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		// Persisted on every change so that getStatus and the static checks see the current phase.
		saveStatus(FIELD_STATUS, playlistStatus);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the saver from savePlaylist, so it is left alone
		// here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + ACTION_LOAD).equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (24 * 60 * 60 * 1000 = 86,400,000 ms) when the extra is
				// absent; createLoadIntent sets 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (fileName != null && !"".equals(fileName))
				{						
					Playlist loaded = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel can show up as the flag, as a cancelled loader, or as a cancelled
					// expander, so all three are checked before the result is reported.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (loaded != null)
						{
							Playlist playlist = loaded;
							if (playlist != null)
							{									
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);									
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// A cancelled load is reported as an error broadcast carrying
						// CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					// A null or empty file name fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from an earlier load or from setLoadedPlaylist;
				// with none there is nothing to expand.
				Playlist loaded = loadedPlaylist;
				if (loaded != null)
				{
					final String playlistId = loaded.id;
					Playlist playlist = null;
					
					// Missing ids default to 0. Callers must supply all four ids, since
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, because "" does not equal null, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						// Covers a cancel that arrived before the expander was created.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else
					{
						if (loaded != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{							
								expander = new Playlist.PlaylistExpander(loaded.id, loaded.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.title = loaded.title;
									expander.creator = loaded.creator;
									expander.description = loaded.description;
									expander.image = loaded.image;
									// addTracks returns the expander, so build can be called on
									// its result to get the new playlist.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Cancellation wins even when build returned a playlist, so a cancelled
					// expansion is never published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before loadedPlaylist is
						// replaced by it below.
						AudioService.onPlaylistExpanded(playlist);						

						if (playlist != null)
						{									
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);									
						}
						
						// Saving happens after the expanded broadcast, and savePlaylist moves the
						// status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save)
						{	
							savePlaylist(playlist, fileName); 
						}
					}
					else 
					{
						// Reached when getResources returned null or build produced no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + ACTION_SAVE).equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
		}
	}

	private void savePlaylist(Playlist playlist, final String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			// SAVING is set here as well as in onHandleIntent because the expand branch calls this
			// method without setting it.
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so after a save, onDestroy and a later cancel act on this
			// saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					
					// Returning here skips the shared failure tail below, which covers both
					// invalid arguments and a failed write.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void broadcastPlaylistSaved(final String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so every caller sets the status before calling this.
		// The file name and playlist id are added only when they are not null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);	
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(String typeName, PlaylistStatus playlistStatus)
	{
		final SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(typeName, playlistStatus.name()); 
				// commit writes synchronously on the calling thread, so the status is on disk
				// before the next step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Lets other code install a playlist for a later EXPAND or SAVE without loading it from a
	 * file.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

}
