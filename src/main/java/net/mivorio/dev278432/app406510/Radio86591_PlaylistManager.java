/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * both in m_Status and in shared preferences, so the static isLoading, isSaving and isExpanding
 * checks can read progress from any ContextWrapper. A successful load or expand replaces the
 * static s_CurrentPlaylist, which later expand and save requests read, and hands the playlist to
 * AudioService. Cancel requests are handled in onStartCommand on the main thread before they are
 * queued, so they can flag the loader and expander the worker thread is using.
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

public class Radio86591_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.EXPAND";
	static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.action.SAVE";

	/**
	 * Local broadcast actions sent back to listeners; NOT_LOADED and ERROR also carry the status
	 * name in EXTRA_STATUS.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared-preferences file and key under which setStatus persists the status name and getStatus
	 * reads it back.
	 */
	public static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Maximum playlist age for ACTION_LOAD; zero or a negative value turns the age check off, and
	 * if the extra is absent onHandleIntent uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * When true, ACTION_EXPAND passes the expanded playlist to savePlaylist with EXTRA_FILENAME;
	 * an empty filename turns this off.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Playlist most recently loaded or expanded, static so it is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist s_CurrentPlaylist;

	private LocalBroadcastManager m_Broadcaster;

	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean m_Cancelled;

	/**
	 * Loader and expander of the request in progress, kept in fields so onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader m_PlaylistLoader;
	private volatile Playlist.PlaylistExpander m_PlaylistExpander;

	/**
	 * Last status passed to setStatus; broadcastError reports it and onDestroy checks it.
	 */
	private volatile PlaylistStatus m_Status = PlaylistStatus.UNKNOWN;

	public Radio86591_PlaylistManager()
	{
		// The name labels the worker thread.
		super("Radio86591_PlaylistManager");
	}

	/**
	 * Builds an ACTION_LOAD intent whose max age of zero makes loadPlaylist accept the saved
	 * playlist however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86591_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = don't mind how old the playlist is
		return intent;
	}

	/**
	 * Common prefix of the action, broadcast and preference names above; the extras use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev278432.app406510.Radio86591.PlaylistManager.";
	}

	/**
	 * Reads the file through a new PlaylistLoader, kept in m_PlaylistLoader so a cancel can reach
	 * it, and returns the playlist only when the read succeeded and the file is fresh enough;
	 * otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;

		m_PlaylistLoader = new Playlist.PlaylistLoader();
		if (null != m_PlaylistLoader)
		{
			try
			{
				// Age is measured from the moment before the read starts.
				long now = System.currentTimeMillis();

				m_PlaylistLoader.load(this, filename);
				// A cancelled read leaves the status as the caller set it, a failed one sets
				// ERROR_LOADING, and null is returned.
				if (!m_PlaylistLoader.isCancelled() && !m_PlaylistLoader.hasFailed())
				{
					long age = now - m_PlaylistLoader.timestamp;
					// A timestamp in the future (negative age) also counts as stale. Example:
					// maxAge 86400000 and a file saved 90000000 ms ago gives STALE; with maxAge 0
					// the check is skipped.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// Only a playlist that passed the age check is built and passed to
					// AudioService; onHandleIntent broadcasts it afterwards.
					playlist = m_PlaylistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (m_PlaylistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error; this catch
				// must come before IOException, its superclass.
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
	 * Reads the persisted status, so it reflects the last request of any service instance, and
	 * gives UNKNOWN when nothing was saved yet. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		m_Broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sends the current m_Status with whichever of filename and playlist id are known, so the
	 * receiver can tell which operation failed.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent dialogIntent = new Intent();
		dialogIntent.setAction(BROADCAST_ERROR);
		dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
		dialogIntent.putExtra(EXTRA_STATUS, m_Status.name());
		if (null != filename)
		{
			dialogIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			dialogIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		m_Broadcaster.sendBroadcast(dialogIntent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the worker thread moves to its
	 * next step.
	 */
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets other classes replace the shared playlist that ACTION_SAVE and ACTION_EXPAND read.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		s_CurrentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built around it and broadcasts PLAYLIST_SAVED;
	 * a null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			m_PlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == m_PlaylistLoader)
			{
				return;
			}
			try
			{
				m_PlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Status changes go through here so the field and the persisted copy hold the same value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		m_Status = status;
		saveStatus(PREFS_STATUS, status);
	}

	static Playlist getCurrentPlaylist()
	{
		return s_CurrentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so callers see an expand as
	 * both.
	 */
	static boolean isLoading(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Results of every action are reported through this broadcaster.
		m_Broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; otherwise a running load or save is marked
		// cancelled, and a running or pending expansion is cancelled.
		if (m_Status != PlaylistStatus.SAVING)
		{
			if ((null != m_PlaylistLoader) && (m_PlaylistLoader.isLoading() || m_PlaylistLoader.isSaving()))
			{
				m_PlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((null != m_PlaylistExpander) && (m_PlaylistExpander.isRunning() || m_PlaylistExpander.isPending()))
		{
			m_PlaylistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, and dispatches on the action; each branch
	 * sets its in-progress status first so getStatus callers see progress before the work begins.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a playlist older than one day (1000 * 60 * 60 * 24 = 86400000
				// ms) is treated as stale.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A missing or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, without a read.
				if ((null == filename) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// Any cancel flag wins over the result, so the status becomes CANCELLED_LOADING
				// even if a playlist was read; && binds before ||, so each null check guards only
				// its own isCancelled call.
				if (m_Cancelled || (null != m_PlaylistLoader) && m_PlaylistLoader.isCancelled()
						|| (null != m_PlaylistExpander) && m_PlaylistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent dialogIntent = new Intent();
						dialogIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so
						// receivers calling getCurrentPlaylist get the new one.
						s_CurrentPlaylist = playlist;
						dialogIntent.putExtra(EXTRA_FILENAME, filename);
						dialogIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						m_Broadcaster.sendBroadcast(dialogIntent);
					}
				}
				else
				{
					// The NOT_LOADED broadcast carries the status loadPlaylist left, such as STALE
					// or NOT_FOUND, so the receiver can tell why nothing was loaded.
					Intent dialogIntent = new Intent();
					dialogIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
					dialogIntent.putExtra(EXTRA_STATUS, m_Status.name());
					dialogIntent.putExtra(EXTRA_FILENAME, filename);
					m_Broadcaster.sendBroadcast(dialogIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expands s_CurrentPlaylist with tracks from four string-array resources named by
				// the intent; without a current playlist it fails with ERROR_EXPANDING and an
				// error broadcast with no id.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local so the whole expansion uses one playlist even if another
				// thread replaces the static field.
				Playlist currentPlaylist = s_CurrentPlaylist;
				if (currentPlaylist != null)
				{
					String playlistId = currentPlaylist.id;
					// Each resource id extra is needed; the default 0 is not a valid resource id,
					// so getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a missing one does not, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel received before the expansion starts stops here with
					// CANCELLED_EXPANDING.
					if (m_Cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (null != currentPlaylist)
					{
						Resources res = getResources();
						if (null != res)
						{
							m_PlaylistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (null != m_PlaylistExpander)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expanded playlist keeps the current playlist's id, title,
								// creator, description, info and image.
								m_PlaylistExpander.creator = currentPlaylist.creator;
								m_PlaylistExpander.description = currentPlaylist.description;
								m_PlaylistExpander.info = currentPlaylist.info;
								m_PlaylistExpander.image = currentPlaylist.image;

								playlist = m_PlaylistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins even if build returned a playlist.
					if ((null != m_PlaylistExpander) && m_PlaylistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (null == playlist)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist;
						// s_CurrentPlaylist is replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent dialogIntent = new Intent();
							dialogIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							dialogIntent.addCategory(Intent.CATEGORY_DEFAULT);
							s_CurrentPlaylist = playlist;
							dialogIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							m_Broadcaster.sendBroadcast(dialogIntent);
						}

						// The save runs after the broadcast on this same worker thread, so the
						// status moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever s_CurrentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(s_CurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request, so a cancel takes effect while the worker
	 * thread is still busy with an earlier intent; every intent, cancel included, is then passed
	 * on to the queue.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction()))
		{
			m_Cancelled = true;
			if (null != m_PlaylistLoader)
			{
				m_PlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != m_PlaylistExpander)
			{
				m_PlaylistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any load, save or expansion
			// still running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
