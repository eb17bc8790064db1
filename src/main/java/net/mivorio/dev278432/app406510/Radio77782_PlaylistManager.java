/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread. The
 * result is kept in a static current playlist that other code reads through getCurrentPlaylist.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through a PlaylistLoader and
 * rejects it when it is older than the requested age, EXPAND builds a new playlist from four
 * string-array resources plus the current playlist's metadata, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can query progress through the static helpers without the service instance, and each
 * outcome is reported by a local broadcast. CANCEL is handled in onStartCommand on the calling
 * thread so it can reach a request already running on the worker.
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

public class Radio77782_PlaylistManager extends IntentService
{
    /**
     * Indicates the status of the playlist loading/saving process.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are created on the worker thread but cancelled from onStartCommand
     * and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL intent and checked after loading and before expansion; nothing shown resets
	 * it, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared with callers through the static accessors; replaced on each successful load or
	 * expansion, and it is the source for both EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio77782_PlaylistManager()
    {
        super("Radio77782_PlaylistManager");
    }

	/**
	 * Builds a LOAD request with max age 0, which disables the staleness check in loadPlaylist so
	 * any readable file is accepted.
	 */
	static Intent createLoadIntent( final Context context, final String filename )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Radio77782_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return( intent );
	}

	static Playlist getCurrentPlaylist()
	{
		return( currentPlaylist );
	}

	static void setCurrentPlaylist( final Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
    {
		super.onCreate();

        // Local broadcasts reach only receivers registered in this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A loader that is still running or pending is cancelled only when no save is in progress,
		// so a save already under way is not cut short.
		if( (status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()) )
        {
            // Cancel loading unless a save is in progress
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if( (playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()) )
        {
            // Cancel expansion
			playlistExpander.cancel();
        }

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so cancelling here
		// reaches work already running in onHandleIntent; the CANCEL intent is still passed on to
		// the queue, where it does nothing.
		if( (intent != null) && Radio77782_PlaylistManager.ACTION_CANCEL.equals( intent.getAction()) )
        {
			cancelled = true;

			// Cancel loading or expansion if necessary

            if( playlistLoader != null )
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if( playlistExpander != null )
			{
                playlistExpander.cancel();
			}

            // stopSelf asks the system to stop the service, and onDestroy then cancels anything
            // still running.
            stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio77782.PlaylistManager";

	private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio77782.PlaylistManager.";

	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * The extras prefix lacks the Radio77782 segment that the action and broadcast names carry, so
	 * the two sets of names differ in more than their last part.
	 */
	public final static String EXTRA_PREFIX = "net.mivorio.dev278432.app406510.PlaylistManager.extra.";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) )
			{
                setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is 24 h, that is 24 × 3600 × 1000 = 86,400,000
				// ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*3600L*1000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if( filename != null && !"".equals(filename) )
				{
					final Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillis );
					// Cancellation wins over any result: the flag from onStartCommand, or a
					// cancelled loader or expander, turns even a loaded playlist into a
					// CANCELLED_LOADING error broadcast.
					if( cancelled || ( (playlistLoader != null) && playlistLoader.isCancelled() ) || ( (playlistExpander != null) && playlistExpander.isCancelled() ) )
					{
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
						sendErrorBroadcast( filename, null );
					}
					else if( loadedPlaylist != null )
					{
						onPlaylistLoad( filename, loadedPlaylist );
					}
					else
					{
						// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent i = new Intent();
						i.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						i.addCategory( Intent.CATEGORY_DEFAULT );
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast( i );
					}
				}
				else
				{
                    setStatus( PlaylistStatus.ERROR_LOADING );
					sendErrorBroadcast( filename, null );
				}
			}
			else if( ACTION_EXPAND.equals(action) )
			{
                setStatus( PlaylistStatus.EXPANDING );
				// Expansion starts from the current playlist; without one it reports
				// ERROR_EXPANDING with no playlist id.
				final Playlist playlistToExpand = currentPlaylist;
				if( playlistToExpand != null )
				{
					final String playlistToExpandId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// The four extras name the string-array resources for files, titles,
					// descriptions and track types that are passed to addTracks; a missing extra
					// defaults to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows expansion only when requested and the filename is not empty;
					// a null filename passes this test and then makes savePlaylist report
					// ERROR_SAVING.
					final boolean willSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	                if( cancelled )
	                {
	                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                    sendErrorBroadcast( null, playlistToExpand.id );
	                    return;
	                }
	                else
					{
						final Resources resources = getResources();
						if( resources != null )
						{
							playlistExpander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );
							if( playlistExpander != null )
							{
								final String[] expandedFiles = resources.getStringArray(filesResId);
	                            final String[] expandedTitles = resources.getStringArray(titlesResId);
	                            final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
	                            final String[] expandedTrailingInfo = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the source, image, description and
								// creator of the one it replaces, and takes its id and title from
								// the constructor.
								playlistExpander.source = playlistToExpand.source;
								playlistExpander.image = playlistToExpand.image;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.creator = playlistToExpand.creator;

								expandedPlaylist = playlistExpander.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrailingInfo).build();
							}
						}
					}

	                // An expander cancelled from the main thread in the meantime reports
	                // CANCELLED_EXPANDING instead of a result.
	                if( (playlistExpander != null) && playlistExpander.isCancelled() )
	                {
	                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	                    sendErrorBroadcast( null, playlistToExpandId );
	                }
	                else
					{
						if( expandedPlaylist != null )
						{
	                        setStatus( PlaylistStatus.EXPANDED );

	                        // Receives the expanded playlist.
	                        AudioService.onPlaylistExpanded(expandedPlaylist);

	                        if( expandedPlaylist != null )
							{
								// Send expanded broadcast
								final Intent i = new Intent();
								i.setAction( BROADCAST_PLAYLIST_EXPANDED );
								i.addCategory( Intent.CATEGORY_DEFAULT );
								// The static playlist is replaced before the broadcast, so a
								// receiver that calls getCurrentPlaylist gets the expanded one.
								currentPlaylist = expandedPlaylist;
								i.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
								broadcaster.sendBroadcast( i );
							}
	                        if( willSaveAfterExpanding )
	                        {
	                            // Saving runs after the EXPANDED broadcast and moves the status on
	                            // to SAVED or ERROR_SAVING.
	                            savePlaylist( expandedPlaylist, filename );
	                        }
						}
						else
						{
							// Send error broadcast
	                        setStatus( PlaylistStatus.ERROR_EXPANDING );
							sendErrorBroadcast( null, playlistToExpandId );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					sendErrorBroadcast( null, null );
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
                setStatus( PlaylistStatus.SAVING );
				// Snapshot of the static playlist; a null playlist or filename makes savePlaylist
				// report ERROR_SAVING.
				final Playlist currentPlaylist = Radio77782_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist( currentPlaylist, filename );
			}
			else if( ACTION_CANCEL.equals(action) )
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

    /**
     * Writes a playlist through a new PlaylistLoader, which also becomes the loader that onDestroy
     * and onStartCommand may cancel. Success sends SAVED. Null or empty input, or an IOException,
     * leaves failed true, so the status becomes ERROR_SAVING and an error broadcast carries the
     * filename.
     */
    private void savePlaylist( final Playlist playlist, final String filename )
    {
        boolean failed = true;

        if( (playlist != null) && (filename != null) && !"".equals(filename) )
        {
            setStatus( PlaylistStatus.SAVING );
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if( playlistLoader == null )
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                failed = false;

                setStatus( PlaylistStatus.SAVED );

                sendSavedBroadcast( filename );
            }
            catch( final IOException e )
            {
                failed = true;
                e.printStackTrace();
            }
        }

        if( failed )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
        }
    }

    /**
     * Publishes the loaded playlist as current before broadcasting its filename and id, so
     * receivers can fetch it at once.
     */
    private void onPlaylistLoad( final String filename, final Playlist loadedPlaylist )
	{
		// Send broadcast
		final Intent i = new Intent();
		i.setAction( BROADCAST_PLAYLIST_LOADED );
		currentPlaylist = loadedPlaylist;
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		i.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
		broadcaster.sendBroadcast( i );
	}

    /**
     * Reads the status persisted by setStatus, so any context can check progress without the
     * service instance. With no stored value it returns UNKNOWN, and a stored name that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus( final ContextWrapper ctx )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( (sharedPreferences != null) && sharedPreferences.contains("STATUS") )
        {
            final String newStatus = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf( newStatus );
        }

        return( status );
    }

    /**
     * Each status change goes to the volatile field, which the broadcast helpers read, and to
     * preferences, which the static queries read.
     */
    private void setStatus( final PlaylistStatus newStatus )
    {
        status = newStatus;
        saveStatus( "STATUS", newStatus );
    }

    static boolean isExpanding( final ContextWrapper ctx )
    {
        return( PlaylistStatus.EXPANDING.equals( getStatus( ctx ) ) );
    }

    static boolean isLoadingOrExpanding( final ContextWrapper ctx )
    {
        final PlaylistStatus status = getStatus( ctx );
        return( PlaylistStatus.LOADING.equals( status ) || PlaylistStatus.EXPANDING.equals( status ) );
    }

    static boolean isSavingOrExpanding( final ContextWrapper ctx )
    {
        final PlaylistStatus status = getStatus( ctx );
        return( PlaylistStatus.SAVING.equals( status ) || PlaylistStatus.EXPANDING.equals( status ) );
    }

	private void saveStatus( final String key, final PlaylistStatus value )
	{
		final SharedPreferences sharedPreferences = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if( sharedPreferences != null )
		{
			final SharedPreferences.Editor prefEdit = sharedPreferences.edit();
			if( prefEdit != null )
			{
				prefEdit.putString( key, value.name() );
				// commit writes synchronously, so the status is stored before the caller sends its
				// broadcast.
				prefEdit.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, so callers set the status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast( final String filename, final String playlistId )
	{
		final Intent i = new Intent();
		i.setAction( BROADCAST_ERROR );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null )
		{
			i.putExtra( EXTRA_FILENAME, filename );
		}
		if( playlistId != null )
		{
			i.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcaster.sendBroadcast( i );
	}

	private void sendSavedBroadcast( final String filename )
	{
		final Intent i = new Intent();
		i.setAction( BROADCAST_PLAYLIST_SAVED );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		i.putExtra( EXTRA_FILENAME, filename );
		broadcaster.sendBroadcast( i );
	}

    /**
     * Loads a file and accepts it only if its stored timestamp is within maxAgeMillis of the time
     * taken before the load; otherwise it returns null, and the status says why.
     */
    private Playlist loadPlaylist( final String playlistFilename, final long maxAgeMillis )
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
		if( playlistLoader != null )
		{
			try
            {
                final long now = System.currentTimeMillis(); // Millisecs since 1 Jan 1970 UTC

				playlistLoader.load( this, playlistFilename );
				// A cancelled load that has not failed returns null and leaves the status at
				// LOADING; onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
				if( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				{
					playlist = null;
					if( playlistLoader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
				}
				else
				{
					final long lastModifiedMillis = playlistLoader.timestamp;
					final long storedAgeMillis = now - lastModifiedMillis;

					// With the 24 h default, a file saved 90,000,000 ms ago exceeds 86,400,000 and
					// is STALE; a maxAgeMillis of 0 or less accepts any age.
					if( maxAgeMillis > 0 && ((storedAgeMillis < 0L) || (storedAgeMillis > maxAgeMillis)) ) // storedAgeMillis < 0 handles a file dated in the future
					{
						playlist = null;
                        setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService learns of the playlist here, before onHandleIntent
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch( final FileNotFoundException e )
			{
				playlist = null;
                setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( final IOException e )
			{
				playlist = null;
				e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

        return( playlist );
    }
}
