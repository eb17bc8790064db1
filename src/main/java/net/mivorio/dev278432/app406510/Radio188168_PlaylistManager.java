/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with onHandleIntent choosing the work by intent action. Each step records a PlaylistStatus both
 * in a volatile field and under the "STATUS" key of a private shared-preferences file, so other
 * components can poll it through readStatus and the is… helpers. Results go out as local
 * broadcasts and through AudioService callbacks. A loaded or expanded playlist is kept in a static
 * field that the expand and save actions read, so expanding or saving relies on an earlier load or
 * setCurrentPlaylist call.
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
 * Intent service that handles loading/saving of playlists on a worker thread.
 * It receives intents, dispatches the intents to various handler functions,
 * executes them on a worker thread, and stops the service as appropriate.
 * While a given worker thread is executing, that worker thread saves its
 * status in a shared preference, which clients can then read.
 */
@SuppressWarnings("MagicNumber")
public class Radio188168_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any single service instance; it is shared by the load, expand and
	 * save actions and by the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set, it is never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so that cancellation and onDestroy can reach it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Starts as UNKNOWN for each instance, while the persisted copy may still hold the last value
	 * written by an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio188168_PlaylistManager()
	{
		super("Radio188168_PlaylistManager");
	}

	/**
	 * The max-age extra is 0, which makes loadPlaylistFile skip the expiry check, so a stored
	 * playlist of any age is accepted. An intent without this extra would instead default to one
	 * day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context,
		final String playlistFileName)
	{
		final Intent intent = new Intent(
			"net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.LOAD",
			null,
			context,
			Radio188168_PlaylistManager.class);
		intent.putExtra(
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
			playlistFileName);
		intent.putExtra(
			"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.";
	}

	/**
	 * Returns the playlist, or null when loading was cancelled, failed, was stale or found no
	 * file; status tells these apart, except that cancellation leaves status unchanged. On success
	 * it notifies AudioService before returning.
	 */
	private Playlist loadPlaylistFile(final String playlistFileName,
		final long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		try
		{
			Playlist playlist = null;
			// The time is taken before loading, so the age is measured from the start of the
			// request.
			final long now = System.currentTimeMillis();
			loader.load(this, playlistFileName);
			if (loader.isCancelled() || loader.hasFailed())
			{
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with timestamp 1000, now 90000000 and maxAge 86400000, age is 89999000,
			// which exceeds maxAge, so the status becomes STALE and null is returned. When maxAge
			// > 0, a negative age (a timestamp in the future) is also treated as stale.
			final long age = now - loader.timestamp;
			if (maxAge > 0L && (age < 0L || age > maxAge))
			{
				//
				//	Expired data.
				//

				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				//
				//	Valid data.
				//

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (final FileNotFoundException ex)
		{
			// FileNotFoundException is a subclass of IOException and must be caught first to get
			// the distinct NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, even one that
	 * has since stopped. Enum valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context
			.getSharedPreferences(
				"net.mivorio.dev278432.app406510.Radio188168.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null
			&& sharedPreferences
				.contains("STATUS"))
		{
			status = PlaylistStatus
				.valueOf(sharedPreferences
					.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sent only after loader.save returns without an exception.
	 */
	private void sendPlaylistSavedBroadcast(final String playlistFileName)
	{
		//
		//	Create the intent.
		//

		final Intent intent = new Intent();

		//
		//	Set the action.
		//

		intent
			.setAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_SAVED");

		//
		//	Set the category.
		//

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		//
		//	Save the filename as an extra.
		//

		intent
			.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
				playlistFileName);

		//
		//	Broadcast the intent.
		//

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Puts the current status field into the broadcast, so callers must call setStatus first, as
	 * each caller here does. A null file name or ID is simply left out of the extras.
	 */
	private void sendErrorBroadcast(final String playlistFileName,
		final String playlistId)
	{
		//
		//	Create the intent.
		//

		final Intent intent = new Intent();

		//
		//	Set the action.
		//

		intent
			.setAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.ERROR");

		//
		//	Set the category.
		//

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		//
		//	Save the current status.
		//

		intent
			.putExtra(
				"net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS",
				status.name());

		//
		//	Save the filename as an extra.
		//

		if (playlistFileName != null)
		{
			intent
				.putExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
					playlistFileName);
		}

		//
		//	Save the playlist ID as an extra.
		//

		if (playlistId != null)
		{
			intent
				.putExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		//
		//	Broadcast the intent.
		//

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the value is stored before the next
	 * step runs. It uses the same preferences file that readStatus reads.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences sharedPreferences = getSharedPreferences(
			"net.mivorio.dev278432.app406510.Radio188168.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name produces ERROR_SAVING and an error broadcast without
	 * touching storage. Replacing the loader field makes a later cancel reach this save.
	 */
	private void savePlaylist(final Playlist playlistToSave,
		final String playlistFileName)
	{
		if (playlistToSave == null || playlistFileName == null
			|| "".equals(playlistFileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null)
		{
			return;
		}
		try
		{
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSavedBroadcast(playlistFileName);
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFileName, null);
		}
	}

	/**
	 * Each status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus(
			"STATUS",
			status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Uses the persisted status. It also stays true if an instance stopped without writing a later
	 * status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is not marked cancelled; otherwise a pending or running
	 * loader is marked cancelled, and a pending or running expander is cancelled in either case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String action = intent.getAction();
		if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.LOAD"
			.equals(action))
		{
			//
			//	Load a playlist.
			//

			setStatus(PlaylistStatus.LOADING);
			// The file name is required. The max age defaults to one day when the extra is absent.
			final String playlistFileName = intent
				.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
			final long maxAgeMilliSecs;
			maxAgeMilliSecs = intent
				.getLongExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (playlistFileName == null || "".equals(playlistFileName))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(playlistFileName, null);
				return;
			}
			final Playlist playlist;
			playlist = loadPlaylistFile(playlistFileName, maxAgeMilliSecs);
			// Checked after loading returns because a CANCEL can arrive from onStartCommand
			// mid-load. This check comes before the result check, so a playlist loaded just before
			// cancellation is discarded.
			if (cancelled || (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(playlistFileName, null);
				return;
			}
			// The status extra tells receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null)
			{
				//
				//	Send a broadcast accordingly.
				//

				final Intent localIntent = new Intent();
				localIntent
					.setAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent
					.putExtra(
						"net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS",
						status.name());
				localIntent
					.putExtra(
						"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
						playlistFileName);
				localBroadcastManager.sendBroadcast(localIntent);
				return;
			}
			if (playlist != null)
			{
				//
				//	Send a broadcast accordingly.
				//

				final Intent localIntent = new Intent();
				localIntent
					.setAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist changes only after a successful load.
				currentPlaylist = playlist;
				localIntent
					.putExtra(
						"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME",
						playlistFileName);
				localIntent
					.putExtra(
						"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				localBroadcastManager.sendBroadcast(localIntent);
			}
		}
		else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.EXPAND"
			.equals(action))
		{
			//
			//	Expand the current playlist.
			//

			boolean savePlaylist = false;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist rather than a file named in the
			// intent.
			final Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// The four extras give resource IDs of string arrays holding the tracks' files,
			// titles, descriptions and types. A missing extra yields 0, and
			// Resources.getStringArray throws Resources.NotFoundException for an ID it cannot
			// find.
			final int filesResId = intent
				.getIntExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID",
					0);
			final int titlesResId = intent
				.getIntExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID",
					0);
			final int descriptionsResId = intent
				.getIntExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
			final int typesResId = intent
				.getIntExtra(
					"net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0);
			final String savedPlaylistName = intent
				.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
			// A null name still passes this test, because "".equals(null) is false. If the flag is
			// set, savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(savedPlaylistName))
			{
				savePlaylist = intent
					.getBooleanExtra(
						"net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
			}
			final Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				expandedPlaylist = null;
				return;
			}
			else if (playlist == null)
			{
				expandedPlaylist = null;
			}
			else
			{
				final Resources resources = getResources();
				if (resources == null)
				{
					expandedPlaylist = null;
				}
				else
				{
					// Stored in the field before the tracks are added, so a cancel from
					// onStartCommand can reach it during addTracks and build.
					expander = new Playlist.PlaylistExpander(playlist.id,
						playlist.title);
					if (expander == null)
					{
						expandedPlaylist = null;
					}
					else
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources
							.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(typesResId);

						//
						//	Carry the playlist's attributes over to the expander.
						//

						final Playlist.PlaylistExpander playlistExpander = expander;
						// Carries these attributes over because the expander receives only the id
						// and title from its constructor.
						playlistExpander.creator = playlist.creator;
						playlistExpander.info = playlist.info;
						playlistExpander.description = playlist.description;
						playlistExpander.image = playlist.image;
						expandedPlaylist = playlistExpander
							.addTracks(files, titles, descriptions, types)
							.build();
					}
				}
			}
			// A cancel that came during building wins over a built result, which is then dropped.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}
			// On success the expanded playlist replaces the current one and AudioService is told.
			// The optional save then runs on the same thread and overwrites EXPANDED with SAVING,
			// then SAVED or ERROR_SAVING.
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				//
				//	Send a broadcast accordingly.
				//

				if (expandedPlaylist != null)
				{
					final Intent localIntent = new Intent();
					localIntent
						.setAction("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					localIntent
						.putExtra(
							"net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(localIntent);
				}
				if (savePlaylist)
				{
					savePlaylist(expandedPlaylist, savedPlaylistName);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		}
		else if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.SAVE"
			.equals(action))
		{
			//
			//	Save the current playlist.
			//

			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a missing file name ends in ERROR_SAVING plus an error
			// broadcast.
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
		}
		else
		{
			"net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.CANCEL"
				.equals(action);
		}
	}

	/**
	 * Runs on the main thread for each delivered intent before IntentService queues it, so a
	 * CANCEL takes effect while the worker is still busy. The CANCEL intent is also passed on to
	 * super and queued.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
		final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev278432.app406510.Radio188168.PlaylistManager.action.CANCEL"
				.equals(action))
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
				// Stops the service; the work already underway sees the cancelled flags at its
				// next check.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
