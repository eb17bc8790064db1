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

import net.mivorio.dev278432.app406510.Playlist.PlaylistExpander;
import net.mivorio.dev278432.app406510.Playlist.PlaylistLoader;

/**
 * Runs load, expand, save and cancel requests on the IntentService worker thread, one at a time.
 * Each step's status is stored in shared preferences so callers can read it through the static
 * getters without a service instance. Results go out as local broadcasts.
 */
public class Radio257578_PlaylistManager extends IntentService 
{
	private static final String PREFS_NAME = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager";

    // Intent actions
    private static final String ACTION_LOAD = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.action.CANCEL";

    // Local broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys lack the "Radio257578." segment, so they do not start with getActionPrefix();
     * only actions and broadcasts do.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLSECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_PREF = "STATUS";
	/**
	 * 1000*60*60*24 = 86,400,000 ms, which still fits in an int, so the product does not overflow
	 * before widening to long.
	 */
	private static final long ONE_DAY_MILLISECS = 1000*60*60*24;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a stopped service instance and is reachable through
     * getCurrentPlaylist() while the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;


    /**
     * Creates a load intent.
     *
     * @param filename the filename
     */
    static Intent createLoadIntent(Context ctx, String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio257578_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so files of any age are accepted. Without
        // this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLSECS, 0L);
		return intent;
    }
		
    public Radio257578_PlaylistManager() 
    {
        super("Radio257578_PlaylistManager");
    }
    
    public static String getActionPrefix()
    {
    	return "net.mivorio.dev278432.app406510.Radio257578.PlaylistManager.";
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Create a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() 
    {
        // If we are being killed and are in the middle of loading
        // then set as cancelled
    	if (status != PlaylistStatus.SAVING && loader!=null && (loader.isLoading() || loader.isSaving()))
    	{
    		// The SAVING check leaves a save in progress running, because savePlaylist also stores
    		// its loader in this field.
    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	// If we are busy expanding then cancel the expander
        if (expander!=null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            String action = intent.getAction();

            // Load a playlist from bundled or downloaded data
            if (ACTION_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS, Radio257578_PlaylistManager.ONE_DAY_MILLISECS);

                // Must have filename
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                
                // Load playlist file from disk
                Playlist playlist = loadPlaylist(filename,maxage);
                // Any of the three cancel flags wins, even when a playlist was read. The result is
                // then reported as CANCELLED_LOADING rather than loaded.
                if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
				}
                else
                { 
                	// Playlist loaded OK?
                    if (playlist != null)
                    {
                        // Tell the user interface that the playlist was loaded successfully
                        if (playlist != null)
                        {
		            		// Create intent returning status and playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Stored before the broadcast is sent, so receivers that call
                    		// getCurrentPlaylist() get this playlist.
                    		setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
                        }

                        // Done
                    	return;
                    }
                    // Tell the user interface that the playlist could NOT be loaded
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            		broadcast.putExtra(EXTRA_STATUS, status.name());     
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
                }
            }

            // Asked to expand the current playlist
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist!=null)
            	{
                	String playlistId = playlist.id;
	            	Playlist expandedPlaylist = null;
		            // A missing extra gives 0, which is not a valid resource id, so getStringArray
		            // throws. Callers must supply all four ids.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
		            String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // If cancelled then do not start expanding the list items
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
		            
                    // Must have a playlist and the ability to access resources
                    else if (playlist!=null)
		            {
		            	Resources res = getResources();
                        if (res!=null)
                        {
                        	// Create the expander for this playlist
                        	expander = new PlaylistExpander(playlist.id,playlist.title);
                            if (expander!=null)
                            {
		                        // Expand each file, title and description and re-create
		                        String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
		                        String[] descriptions = res.getStringArray(descriptionsResId);
		                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        		expander.description = playlist.description;
                        		expander.image = playlist.image;
                        		expander.creator = playlist.creator;
                        		expander.info = playlist.info;
                        		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
		            }
	            	
	            	// Expansion was cancelled?
                    if (expander!=null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
                    }
                    else if (expandedPlaylist!=null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

	                    AudioService.onPlaylistExpanded(expandedPlaylist);

			            if (expandedPlaylist!=null)
			            {
            		        // Create intent returning status
                    		Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Replaces the shared playlist before broadcasting, so receivers read
                    		// the expanded list.
                    		setCurrentPlaylist(expandedPlaylist);
                    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
			            }
	                    // Save after expanding?
	                    if (saveAfterExpanding)
	                    {
	                    	// Runs after the EXPANDED broadcast, so status then moves through
	                    	// SAVING to SAVED or ERROR_SAVING, and a second broadcast follows.
	                    	savePlaylist(expandedPlaylist,filename);
	                    }
	                    return;
					}
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
                    }
            	}
            	else
            	{
            		// Error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
            	}
            }

            // Asked to save the current playlist
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist is shared at this moment. A null playlist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
	            String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Must have a playlist and filename for the new file
            	savePlaylist(playlist,filename);
            }

            // Asked to cancel?
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// Cancelling is handled in onStartCommand
	        }
        }
    }

    /**
     * Cancel is handled here, on the main thread, as soon as it arrives. In onHandleIntent it
     * would wait until the running load or expand finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// Received cancel action from user
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction()))
        {
        	// Stop any load and expand operations and then stop the service
        	cancelled = true;
	        if (loader!=null)
	        {
	        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander!=null)
	        {
	            expander.cancel();
	        }
	        // onDestroy cancels again, harmlessly. The cancel intent is still queued by super and
	        // ignored by onHandleIntent.
	        stopSelf();
        }
    	return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load/read a playlist from file and, unless it is older than the
     * given maximum age, build a playlist from the file contents.
     * Only ever called by the IntentService thread.
     *
     * @param filename the playlist file to load
     * @param maxAgeMillisecs maximum age in milliseconds (0 to accept any age)
     * @return playlist built from file
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
    {
        Playlist playlist;
        loader = new PlaylistLoader();
        if (loader==null) return null;
        PlaylistStatus newStatus = null;
        try
        {
			// Taken before the load, so age is measured from when the request started.
			long tsMillis = System.currentTimeMillis();
            loader.load(this,filename);
            if (loader.isCancelled()) return null;
            if (loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }
            // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, age exceeds
            // the limit and the result is STALE. A negative age, from a stamp in the future, is
            // also STALE.
            long age = tsMillis - loader.timestamp;
            if ((maxAgeMillisecs>0) && (age < 0 || age > maxAgeMillisecs))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
			playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the caller's LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException e) 
        {
        	// FileNotFoundException is an IOException, so it must be caught first or Java rejects
        	// the later catch.
        	newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        	newStatus = PlaylistStatus.ERROR_LOADING;
        }
		// Only the catch blocks set newStatus. Every other path has already returned.
		if (newStatus!=null) setStatus(newStatus);
        return null;
    }

    /**
     * Return the saved playlist status.
     *
     * @param ctx the context to use for getting preferences
     * @return the saved status, or UNKNOWN if none was saved
     */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			if (prefs.contains(STATUS_PREF))
			{
				// The default is never used, since contains() was checked.
				String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

    /**
     * Is the playlist currently being expanded?
     */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Reads the persisted value. onDestroy does not reset it, so if the service was killed, a
		// LOADING or EXPANDING status remains until the next setStatus.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist being currently loaded or expanded?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist being currently saved or expanded?
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Broadcast the saved filename to the user interface.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
    	// Create intent returning status and playlist
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
 		broadcastManager.sendBroadcast(intent);
	}

    /**
     * Broadcast the current error status and optional filename to the user interface.
     *
     * @param filename the filename causing the error
     */
    private void broadcastError(String filename, String playlistId) 
    {
    	// Create intent returning status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a status to preferences under the given name.
     *
     * @param status the new status to save.
     */
	private void saveStatus(String prefName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null)
			{
				editor.putString(prefName,status.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows setStatus.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Save a playlist.
     */
	private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist==null || filename==null || "".equals(filename))
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
        	return;
        }
	
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader==null) return;
		try
		{
	        loader.save(this,filename);
            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	    catch (IOException e)
	    {
	        e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
	    }
    }

    /**
     * Set the new status and save it to preferences. 
     *
     * @param status the new status to save.
     */
	private void setStatus(PlaylistStatus status)
	{
    	// The field feeds broadcasts and onDestroy's check, and the preference feeds the static
    	// getters. Both must change together.
    	this.status = status;
        saveStatus(STATUS_PREF,status);
	}

    /** Return the shared instance */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
