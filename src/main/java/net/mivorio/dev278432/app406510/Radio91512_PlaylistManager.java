/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step writes a PlaylistStatus both to
 * the volatile field and to SharedPreferences under "STATUS", so the static helpers readStatus,
 * isLoading and the like can report progress to any component with a Context. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so one of those must
 * come first or setCurrentPlaylist must be called. CANCEL is caught in onStartCommand on the main
 * thread and flags the running loader or expander.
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

public class Radio91512_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate, which runs before any intent is handled; every result broadcast goes
	 * through it and stays inside this application.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy read it and mark it cancelled on the main
	 * thread while the worker thread is using it; a new loader replaces it on each load or save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Not cleared after an expand finishes, so the cancel check that follows a later LOAD also
	 * looks at the last expander.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set only by a CANCEL intent and never reset here, so any LOAD handled afterwards by this
	 * instance is reported as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; error and not-loaded broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio91512_PlaylistManager() {
        super("Radio91512_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when maxAge
     * > 0, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.LOAD",  null, context, Radio91512_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
        serviceIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }

	/**
	 * Returns the text that every action and broadcast name used in this class begins with.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.";
	}

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reported in error.
     * All but a cancel set a status here; after a cancel it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();

        if(playlistStore != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long age = now - playlistStore.timestamp;
                    // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which is
                    // more than maxAge, so the result is STALE and null; a timestamp in the future
                    // gives a negative age and is also stale.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text always comes from
     * saveStatus using name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(localIntent);
	}

    /**
     * The current status tells receivers which failure happened; the file name and playlist id are
     * added only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null) {
            localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
        }
        if(playlistId != null) {
            localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager", Context.MODE_PRIVATE);

        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Needs a non-null playlist and a non-empty file name; anything else falls through to
	 * ERROR_SAVING, as does an IOException, while success returns early after SAVED.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if(playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

    /**
     * Every status change passes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);
        return  curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus curStatus = readStatus(cw);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is loading or saving is marked cancelled unless the status is SAVING, so a
		// save in progress is left to finish.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the request is checked, so a request with no file name
                // briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                // With the extra absent the age limit is one day in milliseconds; createLoadIntent
                // passes 0 instead.
                final long maxAge = intent.getLongExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(fileName, maxAge);
                // A cancel from any of three places (the flag, the loader, the expander) takes
                // precedence over a playlist that did load.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if(playlist != null) {
                    if(playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
                        localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    /*
                     * Broadcasts the Intent to receivers in this application.
                     */
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                else {
                    // Reached when the file was stale, missing or failed to load; the status extra
                    // tells receivers which.
                    Intent localIntent = new Intent();
                    localIntent.setAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS", status.name());
                    localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever the last load or expand stored, so this branch reports
                // ERROR_EXPANDING when nothing has been loaded.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist tempPlaylist = null;

                if(sourcePlaylist != null) {
                    String origPlaylistId = sourcePlaylist.id;
                    // Each id defaults to 0, which is never a valid resource id, so a missing
                    // extra makes getStringArray throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test, since "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before the build starts ends the request with no
                    // playlist built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if(sourcePlaylist != null) {
                        Resources res = getResources();
                        if(res != null) {
                            playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if(playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source's metadata so the expanded playlist keeps it
                                // alongside the id and title given to the constructor.
                                playlistBuilder.creator = sourcePlaylist.creator;
                                playlistBuilder.info = sourcePlaylist.info;
                                playlistBuilder.description = sourcePlaylist.description;
                                playlistBuilder.image = sourcePlaylist.image;

                                // The four arrays are passed together to addTracks, one array per
                                // track attribute.
                                tempPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // origPlaylistId is used because the error refers to the playlist the request
                    // started from.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                    else if(tempPlaylist != null) {
                        // EXPANDED may not be the final status: when save is true, savePlaylist
                        // goes on to set SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which also becomes
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(tempPlaylist);
                        if(tempPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = tempPlaylist;

                            // Puts the playlist id into the Intent
                            localIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.PLAYLIST_ID", tempPlaylist.id);
                    /*
                     * Broadcasts the Intent to receivers in this application.
                     */
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if(save) {
                            savePlaylist(tempPlaylist, filename);
                        }
                    }
                    else {
                        // tempPlaylist stays null when getResources or the builder returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,  origPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,  null);
                }
            }
            else if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks the current playlist and the file
                // name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME"));
            }
            else if ("net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so it can reach work already
		// running on the worker thread; stopSelf then stops the service.
		if(intent != null && "net.mivorio.dev278432.app406510.Radio91512.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(playlistStore != null) { playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if(playlistBuilder != null) { playlistBuilder.cancel(); }
			stopSelf();
		}
		// The CANCEL intent is still handed to super, which queues it; onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
