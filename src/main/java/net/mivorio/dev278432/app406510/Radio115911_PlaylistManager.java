/*
 * A background service that loads, expands and saves a single playlist, one request at a time, and
 * reports each outcome to the rest of the app as local broadcasts. Requests arrive as intents
 * whose action picks the branch in onHandleIntent. The cancel action is handled on arrival in
 * onStartCommand by setting volatile flags that the running work checks. Every status change is
 * kept both in a field and in private shared preferences, so the static
 * isLoading/isSaving/isExpanding helpers can read it from other components. The loaded or expanded
 * playlist is stored in a static field that callers read through getCurrentPlaylist.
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

public class Radio115911_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds the persisted PlaylistStatus name under PREF_STATUS, read back
	 * by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = "net.mivorio.dev278432.app406510.Radio115911.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
    // Extras
    public static final String EXTRA_FILENAME = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Private, so the shown way to set it is createLoadIntent, which passes 0 and so turns off the
     * staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Carries PlaylistStatus.name() in not-loaded and error broadcasts so receivers can tell which
     * phase ended the work.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS";
    
    // Actions
    private static final String ACTION_PREFIX = "net.mivorio.dev278432.app406510.Radio115911.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Status of this instance, read by the broadcast helpers and onDestroy; setStatus keeps it in
     * step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only in onStartCommand and never reset, so once cancel arrives every later intent
     * handled by this instance sees it.
     */
    private volatile boolean cancelled;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
     * replaces and uses this loader; savePlaylist also stores its save loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so the playlist outlives this service instance and is shared with anything calling
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Radio115911_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio115911_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Cancel is caught here, on the main thread, before the intent is queued, because queued
    	// intents run one by one and a cancel waiting behind the current job could not stop it.
    	if (intent != null
    		&& ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
    		
    		// Cancel loading (if necessary)
    		Playlist.PlaylistLoader loader = this.loader;
    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		
    		// Cancel expanding (if necessary)
    		Playlist.PlaylistExpander expander = this.expander;
    		if (expander != null)
    			expander.cancel();
    		
    		// Stop service
    		stopSelf();
    	}
    	
    	// The cancel intent is still queued here; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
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
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty name sends an error with ERROR_LOADING; a null name is left out of the
                // broadcast's extras.
                if (fileName == null || "".equals(fileName))
                {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                	Playlist playlist = loadPlaylist(fileName, maxAge);
                	// A cancel seen on the flag, the loader or the expander wins over any loaded
                	// result, so a playlist read just before the cancel is not broadcast.
                	if (cancelled
                	|| (loader != null && loader.isCancelled())
                	|| (expander != null && expander.isCancelled()))
                	{
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(fileName, null);
                	}
                	else if (playlist != null)
                	{
                		// Broadcast success
                		broadcastPlaylistLoaded(fileName, playlist);
                	}
                	else
                		// Broadcast failure
                		broadcastPlaylistNotLoaded(fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	String playlistId = null;
            	final Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist != null)
            	{
            		playlistId = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)
                    	&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Expanding may already have been cancelled in onStartCommand()
                	if (cancelled)
                	{
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, currentPlaylist.id);
                	}
                	else if (currentPlaylist != null)
                	{
                		final Resources res = getResources();
                		if (res != null)
                		{
                			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    		if (expander != null)
                    		{   			
                    			final String[] playlistItemFiles = res.getStringArray(filesResId);
                    			final String[] playlistItemTitles = res.getStringArray(titlesResId);
                    			final String[] playlistItemDescriptions = res.getStringArray(descriptionsResId);
                    			final String[] trackTypes = res.getStringArray(trackTypesResId);
                				expander.title = currentPlaylist.title;
                				expander.creator = currentPlaylist.creator;
                				expander.description = currentPlaylist.description;
                				expander.image = currentPlaylist.image;
                				        				
                				// Get expanded playlist
                        		playlist = expander.addTracks(playlistItemFiles, playlistItemTitles, playlistItemDescriptions, trackTypes).build();
                    		}
                		}
                	}
                    
                    // Covers a cancel that arrived while the tracks were being added; the early
                    // cancelled branch above leaves playlist null, and the !cancelled test below
                    // stops it sending a second error.
                    if (expander != null && expander.isCancelled())
                    {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// The expanded one becomes current in broadcastPlaylistExpanded().
                    	AudioService.onPlaylistExpanded(playlist);
                    	
                        // Broadcast success
                		broadcastPlaylistExpanded(playlist);
                    	
                    	// Saving happens after the success broadcast, so receivers see EXPANDED
                    	// first and then SAVED or ERROR_SAVING.
                    	if (saveAfterExpanding)
                    	{
                    		savePlaylist(playlist, fileName);
                    	}
                    }
                    else if (!cancelled)
                    {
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
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	// SAVING is set before the call so isSaving reports it at once; a null current
            	// playlist or missing name ends in ERROR_SAVING.
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Writes to both places: the field for this instance and the preferences for the static
     * readers, which have no reference to the service.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }
    
    /**
     * Exposes the prefix that all action and broadcast strings share.
     */
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String fileName)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio115911_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Falls back to UNKNOWN when the key was never written; the stored string must be a
	 * PlaylistStatus constant name for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null
		&& sp.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
    
    private void broadcastPlaylistLoaded(final String fileName, final Playlist playlist)
    {
    	if (playlist != null)
    	{
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The current playlist is set before sending, so a receiver that calls
    		// getCurrentPlaylist gets this one.
    		setCurrentPlaylist(playlist);
    		intent.putExtra(EXTRA_FILENAME, fileName);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistNotLoaded(final String fileName)
    {
   		Intent intent = new Intent();
   		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
   		// loaded.
   		intent.putExtra(EXTRA_STATUS, status.name());
   		intent.putExtra(EXTRA_FILENAME, fileName);
   		broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
    	if (playlist != null)
    	{
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcaster.sendBroadcast(intent);
    	}
    }
    
    private void broadcastPlaylistSaved(final String fileName)
    {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The file name and playlist id are added only when non-null, so receivers must allow either
     * to be absent.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
   		Intent intent = new Intent();
   		intent.setAction(BROADCAST_ERROR);
   		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		intent.putExtra(EXTRA_STATUS, status.name());
   		if (fileName != null)
   			intent.putExtra(EXTRA_FILENAME, fileName);
   		if (playlistId != null)
   			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
   		broadcaster.sendBroadcast(intent);
    }
    
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit writes synchronously, so a readStatus call that follows on another thread sees
		// the new value.
		final SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	
    private Playlist loadPlaylist(final String fileName, final long maxAge)
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
		{
			try
			{
				// The time is taken before reading, so the time spent reading does not add to the
				// age.
				final long now = System.currentTimeMillis();
	    		
				// Read headers and determine age of playlist
	    		loader.load(this, fileName);
	    		
	    		// Ensure that the reading of the headers has not been cancelled or failed
	    		if (!loader.isCancelled()
	    		&& !loader.hasFailed())
				{
		    		// Example: now 1000, timestamp 400 gives age 600; with maxAge 500 the playlist
		    		// is stale and its tracks are never read.
		    		final long age = (now - loader.timestamp);
		    		boolean stale = false;
		    		if (maxAge > 0)
		    		{
		    			if (age < 0)
		    			{
		    				// Saved in the future: the clock has been changed
		    				stale = true;
		    			}
		    			else if (age > maxAge)
		    				stale = true;
		    		}
		    		
		    		// If the header read was cancelled or failed, this is skipped and null is
		    		// returned; a failure sets ERROR_LOADING.
		    		if (!stale)
		    		{
		    			// Read the full playlist
		    			playlist = loader.getPlaylist(this);
		    			// FRESH is set even if getPlaylist returns null; the caller then reports
		    			// not loaded with status FRESH.
		    			setStatus(PlaylistStatus.FRESH);
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    		else
		    			setStatus(PlaylistStatus.STALE);
				}
				else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    	catch (FileNotFoundException e)
	    	{
	    		// No saved playlist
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
    
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
    	boolean ok = false;
    	if (playlist != null
    	&& fileName != null
    	&& !"".equals(fileName))
    	{
    		setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so onDestroy can see it; onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, fileName);
				ok = true;
			}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    	
		// ok is true only when save returned without an exception; an invalid playlist or name
		// goes straight to the error path.
		if (ok)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}

    }

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * True while saving or expanding, since an expand may go on to save.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while loading or expanding, since expanding also produces a new current playlist.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onDestroy()
    {
		// Cancel loading if necessary (except when saving!)
    	if (status != PlaylistStatus.SAVING
    	&& loader != null
    	&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	// Cancel expanding if necessary
    	if (expander != null
    	&& (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
		super.onDestroy();
    }
}
