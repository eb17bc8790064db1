/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and drives playback by
 * binding to AudioService and AudioCacheService and sending them intents. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them,
 * so service fields and broadcasts only take effect between those two calls. The playlist field is
 * shared by the receivers, the service connection callbacks, the button and menu handlers and
 * CacheSyncTask. Playlists delivered by Radio78293_PlaylistManager broadcasts pass through
 * syncPlaylistToService before refreshList rebinds the adapter. Shuffle and repeat modes persist
 * in a SharedPreferences file and override the modes stored with a loaded playlist. Track info is
 * fetched by tasks started when progress dialog 3 is prepared, and showTrackInfo then shows the
 * result in dialog 2.
 */
package net.mivorio.dev278432.app406510;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles the control buttons through View.OnClickListener, and row taps and row context menus
 * through the two PlaylistAdapter listener interfaces, which all route into playTrack or
 * onContextItemSelected.
 */
public class Radio78293 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Brings the cache service's record for each playlist item back in line with the files on disk
     * and with the audio service's current track, working on a background thread. It returns true
     * when any record changed, and only then does onPostExecute redraw the list. The activity
     * field is dereferenced without a null check, so it has to be assigned before execute is
     * called.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Owner whose playlist, services and recyclerView the task reads and updates; the task
         * itself never assigns it.
         */
        Radio78293 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Becomes true on any record change, so a run that only starts queued downloads does
            // not redraw the list.
            boolean syncedList = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run; queued downloads start only when this was true at the start
                // of the run.
                boolean wifiAvailable = NetworkState.isWifi();

                AudioItem audioTrack;

                boolean match;
                String uri;
                CacheItem item;
                CacheItem.CacheState state;

                if (activity.audioService != null) {
                    // When the service is playing another playlist, currentTrack is empty, so no
                    // item matches and every PLAYING or STREAMING item here is marked STOPPED.
                    final boolean trackingMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentTrack = trackingMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    // Checking isCancelled each pass stops the loop early. Records changed before
                    // that stay changed, and a cancelled task runs onCancelled instead of
                    // onPostExecute, so the list is not redrawn.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioTrack = activity.playlist.getItem(i);
                        if (audioTrack != null) {
                            uri = audioTrack.uri;
                            match = audioTrack.isSameAs(currentTrack);
                            if (activity.cacheService.isTracked(uri)) {
                                item = activity.cacheService.getCacheItem(uri);
                                // A kept item loses its flag when its cached file is gone.
                                if (item.cached) {
                                    if (!activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        syncedList = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncedList = true;
                                }
                                // QUEUED items start a default download only on Wi-Fi and only
                                // when downloadable and not a live stream; starting one does not
                                // count as a change.
                                state = item.state;
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                        activity.cacheService.downloadDefault(audioTrack.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!trackingMatch || !match)) {
                                    // not the current track, mark as stopped
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    syncedList = true;
                                }
                            }
                            // Only the service's current track reaches the lines below, where the
                            // service's live state overrides the record: PLAYING or STREAMING
                            // while playing, PAUSED while paused.
                            if (!trackingMatch || !match) continue;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // A track that is neither playing nor paused keeps its record and
                                // does not count as a change.
                                continue;
                            }
                            syncedList = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the file flags are reconciled; queued
                    // downloads and playback states are left untouched.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        audioTrack = activity.playlist.getItem(i);
                        if (audioTrack != null) {
                            uri = audioTrack.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (!activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        syncedList = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncedList = true;
                                }
                            }
                        }
                    }
                }
            }
            return syncedList;
        }

        /**
         * Left empty, so a cancelled run changes nothing on screen.
         */
        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean syncedList) {
            // Checks isCancelled again and guards recyclerView, because the result is delivered on
            // the main thread some time after the background work ended.
            if (!isCancelled() && syncedList && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Ignores every broadcast, and onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five playback actions and removed in onStop. Every broadcast
     * is dropped while the service plays a playlist other than this one, so another screen's
     * playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every switch branch and the final adapter refresh below depend on this early return
            // for a foreign playlist.
            if (Radio78293.this.isPlayingThisPlaylist() == false) return;

            if ("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.STATE");
                // The player type extra is read and its value discarded.
                intent.getIntExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // valueOf throws for any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    // Preparing shows the now playing text and the pause button, stops the blink
                    // with the time left visible, and resets both the seek bar and the time label
                    // to 0:00.
                    case Preparing:
                        if (Radio78293.this.audioService != null) {
                            Radio78293.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Radio78293.this.updateControls(true);
                        if (Radio78293.this.blinker != null && currentTimeView != null) {
                            Radio78293.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio78293.this.seekBar !=  null) {
                            seekBar.setProgress(0);
                        }
                        Radio78293.this.setTimeText("0:00");
                        break;
                    // Playing goes through syncPlaybackUi, which restarts the one-second
                    // progressUpdater loop.
                    case Playing:
                        Radio78293.this.syncPlaybackUi();
                        Radio78293.this.updateControls(true);
                        if (Radio78293.this.blinker != null && currentTimeView != null) {
                            Radio78293.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused makes the time label blink; the seek bar keeps its last position.
                    case Paused:
                        Radio78293.this.updateControls(false);
                        if (Radio78293.this.blinker != null) {
                            Radio78293.this.blinker.start();
                        }
                        break;
                    // The seek bar is looked up again here because onStop sets the field to null.
                    case Stopped:
                        if (Radio78293.this.seekBar == null) {
                            Radio78293.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio78293.this.seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio78293.this.setTimeText("0:00");
                        Radio78293.this.updateControls(false);
                        if (Radio78293.this.blinker != null && Radio78293.this.currentTimeView != null) {
                            Radio78293.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track string, so the
                        // no_track text survives a stop.
                        if (Radio78293.this.statusText != null &&
                                !Radio78293.this.statusText.equals(Radio78293.this.getString(R.string.no_track))) {
                            Radio78293.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Any state change redraws every row so the per-row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio78293.this.seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio78293.this.seekBar.setProgress(position);
                    Radio78293.this.setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev278432.app406510.extra.SEEK_POSITION", 0);
                    Radio78293.this.setTimeText(TimeFormatter.format(position));
                }

            } else if ("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not no_track, which matches how the Stopped
                // branch clears the title.
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Radio78293.this.statusText != null &&
                        !Radio78293.this.statusText.equals(Radio78293.this.getString(R.string.no_track))) {
                    info = "";
                }
                Radio78293.this.setTrackTitle(info);

            } else if (!"net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev278432.app406510.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is registered but nothing here
                // handles it. A null message leaves the title as it is.
                String text = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                if (text != null) {
                    Radio78293.this.setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reacts to Radio78293_PlaylistManager results: a loaded or expanded playlist replaces the
     * field, a missing file triggers an expansion, and errors or expansion results stop the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before the swap below; it is also true when
                // the service has no playlist at all.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Radio78293.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio78293.this.getPlaylistMode();

                // The manager returns its result through this static accessor, not through the
                // intent.
                final Playlist loadedPlaylist = Radio78293_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Every load takes repeat from getRepeatMode and shuffle from getPlaylistMode,
                    // whatever modes were stored with the playlist file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Runs after the field was replaced, so inside syncPlaylistToService the
                    // playlist field and the loaded argument are the same object.
                    syncPlaylistToService(playlist);
                    refreshList();
                    // Writes the playlist back so that the overriding modes set above are stored
                    // in the file too.
                    savePlaylist();
                    // Only a service that was on this screen's playlist, or had none, is pointed
                    // at the new object.
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }

                    syncPlaybackUi();
                    // A paused session on this playlist blinks the time again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file means the playlist is rebuilt from the resource arrays through
                // expandPlaylist.
                expandPlaylist();

            } else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Radio78293.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Radio78293.this.getPlaylistMode();

                final Playlist loadedPlaylist = Radio78293_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                    }
                }
                // Runs even when no playlist came back, so the spinner never stays on after an
                // expansion finishes.
                hideRefreshAction();

            } else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // STATUS must be a PlaylistStatus constant name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone result and error actions but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect they adopt or seed the service playlist and
     * then consume any pending auto-play request.
     */
    private final ServiceConnection playbackConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder binder) {
             // The binder hands over the service through serviceRef; get() can yield null, which
             // the null checks below allow for.
             audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
             // serviceBinding is left as it is here; onStop resets both flags together.
             serviceBound = true;

             syncPlaybackUi();

             if (audioService != null && isPlayingThisPlaylist() &&
                     audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                 if (blinker != null) {
                     blinker.start();
                 }
             }

             if (playlist != null && audioService != null) {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 // A service with an empty playlist is given this one without auto-play.
                 if (servicePlaylist == null || servicePlaylist.size() == 0) {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = AudioManager.STREAM_MUSIC;
                     audioService.setAutoPlay(false);
                 } else if (playlist.matches(servicePlaylist)) {
                     playlist = servicePlaylist;
                     audioService.playerType = AudioManager.STREAM_MUSIC;
                     audioService.setAutoPlay(false);

                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                         adapter.setPlaylist(servicePlaylist);
                     }
                 }
                 // Auto-play is allowed only when the service is stopped or paused on another
                 // playlist. For example, a service paused on this same playlist gives false, so
                 // reopening the screen does not restart it.
                 final boolean canAutoPlay = audioService.isStopped() ||
                         (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                 // An explicit AutoPlayTrack index wins over shouldAutoPlay. Both are consumed on
                 // the first connection even when canAutoPlay is false, so a later reconnect never
                 // plays by itself.
                 if (autoPlayTrack >= 0) {
                     if (canAutoPlay) {
                         playTrack(autoPlayTrack);
                     }
                     autoPlayTrack = -1;
                     shouldAutoPlay = false;
                 } else if (shouldAutoPlay) {
                     if (canAutoPlay) {
                         playTrack(0);
                     }
                     shouldAutoPlay = false;
                 }
             }
         }

         // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
         @Override
         public void onServiceDisconnected(ComponentName arg) {
             serviceBound = false;
         }
     };

    /**
     * Binding callbacks for AudioCacheService. switchCurrentFile selects CACHE_FILE first, then
     * loadFileIfAvailable is called for PODCAST_CACHE_FILE.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCurrentFile(CACHE_FILE);
            cacheService.loadFileIfAvailable(PODCAST_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A pending cache session is dropped with the lost connection.
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the time label; blinkVisible is inverted after it is applied, so starting
     * from false the first tick hides the label and the next shows it.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar and label, and while the service is playing
     * reposts itself one second later, through the seek bar when it exists and otherwise through
     * the time label.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (Radio78293.this.seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 sets the label to 0:00 while the seek bar still receives -1
                    // as its progress.
                    if (position != -1) {
                        Radio78293.this.seekBar.setProgress(position);
                        Radio78293.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio78293.this.seekBar.setProgress(position);
                        Radio78293.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio78293.this.seekBar.postDelayed(this, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        Radio78293.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio78293.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Radio78293.this.currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Obtained in onCreate and used for every receiver registration.
     */
    private LocalBroadcastManager broadcastManager;    // Broadcast manager

    /**
     * Assigned in onServiceConnected and cleared in onDestroy; many handlers read it and skip
     * their work when it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioReceiver;        // We listen to this for service playback change
    private SetRingtoneReceiver ringtoneReceiver;      // We listen to this while setting ringtone

    private PlaylistManagerReceiver playlistReceiver;  // We listen to this for playlist updates

    /**
     * Inflated in onCreateDialog for dialog 2 and filled by prepareTrackInfoDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; it is saved with the instance state, restored after the
     * description is laid out, and reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows. Empty or null values hide their section, and
     * all of them survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is saved as a Parcelable so a recreated activity
     * knows a fetch was pending, and it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; it is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream uri by isNewHtml; the same uri skips a new stream fetch. It is
     * volatile and saved under the LastBad7Html key.
     */
    volatile String lastHtml;

    /**
     * Whether the playlist comes from Playlist.isExpandable resources and a saved file rather than
     * being built in place; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification; it is consumed once the service
     * can decide whether to play.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when a non-configuration instance is retained and reset in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshAction records a request
     * in refreshSpinning while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed; it is applied in onCreateOptionsMenu and
     * saved with the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * True while dialog 2 is up; prepareTrackInfoDialog fills the view only then, and both dialog
     * buttons reset it.
     */
    boolean showingTrackInfo;

    /**
     * Current playlist. It is null until built or loaded, and it may be swapped for the service's
     * own object in onServiceConnected or for the manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Shared by every instance of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private CacheSession pendingLoader;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Nulled in onStop and looked up again by the Stopped branch of AudioServiceReceiver.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Null means the title is not on screen yet: setTrackTitle looks it up, and syncPlaybackUi
     * sets the title only while it is null. playTrack and onStop null it on purpose.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved; onCreate fills it from AppUtils.getAppNameResId, and it is later
     * passed to AppUtils.getAppName for share text.
     */
    int themeColor = -1;
    /**
     * Context menu group (1 to 3) and playlist index of a ringtone request that waits for a
     * permission; -1 in both means none is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * The two cache file names go to the cache service on connect; PLAYLIST_FILE names the file
     * the manager loads, saves and expands into.
     */
    private static final String PODCAST_CACHE_FILE = "Radio78293_cache.dat";
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String PLAYLIST_FILE = "Radio78293_playlist.json";
    /**
     * Folder of the built playlists, and the asset folder used for info lookups when the playlist
     * has none.
     */
    private static final String ICON_PATH = "Radio78293/radio_playlist_48";
    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3 used by requestRingtonePermission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reused by showToast so that quick mode toggles replace the text instead of stacking toasts.
     */
    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;      // Color for the controls
    private int secondaryColor = 0xDFFFFFFF;    // Color for the current track indicator

    /**
     * Last title given to setTrackTitle; it is saved with the instance state and shown again in
     * onCreate.
     */
    private String statusText;                         // Saved status text between sleeps

    /**
     * serviceBinding is raised before bindService so a second onStart or a playTrack call does not
     * bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Holds the result of bindService, so a bind that returned false is tried again in the next
     * onStart.
     */
    private boolean cacheBindRequested;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so the runnables it posts run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Playlist index from the AutoPlayTrack extra, or -1; it is consumed by onServiceConnected or
     * refreshList, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio78293_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Inflates the controls, restores saved state, decides about auto-play and either starts
     * loading the playlist or builds it at once. Binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio78293_activity_title);

        // The stub is swapped to radio_controls; with NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are found only after the stub was inflated, since they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }

        // Records whether a track info fetch was pending when the activity was recreated; it
        // changes the load age below.
        boolean gettingTrack = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrack = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation the
            // intent is the same, so it is ignored.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification returns to existing playback instead of starting track 0.
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file and any other
        // playlist is built at once from the resource arrays.
        if (!Radio78293_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio78293_track_types, R.array.Radio78293_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when an info dialog is showing or a fetch was pending, and 86400000
                // ms, that is 24 hours, otherwise; the value travels to the manager as
                // MAX_AGE_MILLISECS.
                final long maxAgeMillis = (showingTrackInfo || gettingTrack) ?  0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The built playlist uses repeat OFF, shuffle from getPlaylistMode and the class
                // name as id, the same settings expandPlaylist gives the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = ICON_PATH;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio78293_track_files, R.array.Radio78293_track_titles,
                        R.array.Radio78293_track_descriptions, R.array.Radio78293_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is still busy the playlist stays null until a PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast. On recreation the flags come from the saved state, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio78293_track_types, R.array.Radio78293_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner request is kept in refreshSpinning when the menu does not exist yet.
            if (Radio78293_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the icon color from the toolbar theme until a swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * A swatch color of -1 keeps the current button bar background; the secondary color, -1
     * included, is passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {

        if (color != -1) {
            toolbarColor = color;
            // The button bar is the layout at the bottom of the screen.
            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondaryColor);
    }

    /**
     * Chooses the control tint and the accent. With -1 and a resolvable toolbar theme,
     * primaryColor becomes that theme's text color; with -1 and no theme it keeps its previous
     * value; any other value is used directly. The parameter shadows the field, so only
     * this.secondaryColor writes the field.
     */
    private void applyThemeColor(int secondaryColor) {
        // Set primary icon color
        if (secondaryColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = secondaryColor;
            }
        } else {
            primaryColor = secondaryColor;
        }

        this.secondaryColor = primaryColor;

        // The accent comes from the toolbar theme, with primaryColor passed as the second
        // argument; without a theme the accent stays equal to primaryColor.
        final int componentThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (componentThemeId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, componentThemeId), primaryColor);
        }

        // Only primaryColor is applied here: to the play, pause and stop icons and to the title
        // and time text.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        final ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback index are stored at each pause so that restoreListPosition
     * finds them after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Flags that this stop is part of a configuration change before the framework keeps the
     * instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The info dialog's scroll offset is read from its
     * view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A delayed ad load reloads the content ad into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The group id chosen here tells onContextItemSelected which action was picked, and the item
     * id carries the playlist index. An invalid index returns with an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId)) return;
        AudioItem item = playlist.getItem(itemId);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, checked through hasPhoneService.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and in the adapter's row menus; the
     * item id is the playlist index. An item id of -1 and unknown groups go to super, and every
     * handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);
        int type = item.getGroupId();
        switch(type) {
            // Groups 1 to 3 need write-settings access first; requestWriteSettingsPermission leads
            // back here through onActivityResult, and then the storage permission is asked for.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (Radio78293.this.playlist != null) {
                        final AudioItem track = Radio78293.this.playlist.getItem(itemId);
                        if (track != null) {
                            // An item without title or uri gives "", which falls back to the
                            // listening_to text with the app name.
                            String imageDesc = describeItem(track);
                            if (imageDesc.length() == 0) {
                                imageDesc = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, imageDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the track and shows dialog 3; preparing that dialog starts the actual info
            // fetch.
            case 6:
                if (Radio78293.this.playlist != null) {
                    final AudioItem track = Radio78293.this.playlist.getItem(itemId);
                    if (track != null) {
                        pendingTrack = track;
                        Radio78293.this.showDialog(3);
                    }
                }
                break;

            case 11:
                // play and download
                if (Radio78293.this.playlist != null) {
                    final AudioItem item2 = Radio78293.this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because with flags 0 an existing matching PendingIntent is returned with
                        // its old extras.
                        int requestCode = RequestCodes.next();
                        final Playlist fromPlaylist = playlist;
                        final String trackTitle = item2.title;
                        final Intent playIntent = new Intent("net.mivorio.dev278432.app406510.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                        if (fromPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_ID", fromPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio78293_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev278432.app406510.extra.TITLE", trackTitle);
                        }

                        // The service also receives a PendingIntent that asks the manager to load
                        // PLAYLIST_FILE.
                        final Intent loadIntent = Radio78293_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download call directly; otherwise
                            // AudioCacheService is started with the same uri and auto-play intent
                            // as extras.
                            if (Radio78293.this.cacheService != null) {
                                Radio78293.this.cacheService.downloadFile(item2.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", item2.uri);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            trackEvent("Play");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download only
                if (Radio78293.this.cacheService != null && Radio78293.this.playlist != null) {
                    final AudioItem trackD = Radio78293.this.playlist.getItem(itemId);
                    if (trackD != null && trackD.isDownloadable() && !trackD.type.isLiveStream()) {
                        Radio78293.this.cacheService.downloadDefault(trackD.uri);
                    }
                } else if (Radio78293.this.playlist != null) {
                    final AudioItem trackD = Radio78293.this.playlist.getItem(itemId);
                    if (trackD != null && trackD.isDownloadable() && !trackD.type.isLiveStream()) {
                        // create a cache service intent and set it to file
                        Intent downloadIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", trackD.uri);
                        downloadIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                    }
                }
                break;
            case 13:
                // cancel download
                if (Radio78293.this.playlist != null && Radio78293.this.cacheService != null) {
                    final AudioItem trackD = Radio78293.this.playlist.getItem(itemId);
                    if (trackD != null) {
                        Radio78293.this.cacheService.cancelDownload(trackD.uri);
                    }
                }
                break;
            // Groups 14 and 15 fall through to one plain playTrack call.
            case 14:
                // play cached
            case 15:
                // resume cached
                playTrack(itemId);
                trackEvent("Play");
                break;
            case 16:
                // pause
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio78293.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // stop
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = AudioManager.STREAM_MUSIC;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio78293.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // reset and sync
                boolean reset = false;
                // For the service's current track playback stops and the saved progress is reset;
                // for any other track only the progress is reset, and only when the cache service
                // is bound.
                if (audioService != null && playlist != null) {
                    boolean serviceAdjust = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (serviceAdjust) {
                        audioService.playerType = AudioManager.STREAM_MUSIC;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        // attempt to reset the track, but don't put it in the queue states
                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                }
                break;
            case 19:
                // delete track
                if (Radio78293.this.playlist != null) {
                    final AudioItem deleteTrack = Radio78293.this.playlist.getItem(itemId);
                    if (deleteTrack != null) {
                        if (Radio78293.this.cacheService != null) {
                            Radio78293.this.cacheService.deleteCachedFile(deleteTrack.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev278432.app406510.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", deleteTrack.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Negative positions, as RecyclerView uses for no position, are ignored.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (0 > itemId) {
            return;
        }
        playTrack(itemId);
        trackEvent("Play");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedOne) {
        super.onRestoreInstanceState(savedOne);
    }

    /**
     * Back from the system write-settings screen: when access was granted the waiting request goes
     * on to the storage permission step, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows the fetched track info and dialog 3 is the spinner during a fetch. Both are
     * created once and then reused through onPrepareDialog until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                final ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one; without a running task the dialog only closes.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields; onPrepareDialog does it for
     * dialog 2.
     */
    void prepareTrackInfoDialog() {
                // Each section shows its heading, rule and text when its field is non-empty and
                // hides all three otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        trackTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistTitleTxt = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistTitleLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTxt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitleTxt != null) {
                            artistTitleTxt.setVisibility(View.VISIBLE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setText(trackInfoArtist);
                            artistTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitleTxt != null) {
                            artistTitleTxt.setVisibility(View.GONE);
                        }
                        if (artistTitleLine != null) {
                            artistTitleLine.setVisibility(View.GONE);
                        }
                        if (artistTxt != null) {
                            artistTxt.setVisibility(View.GONE);
                        }
                    }

                    final View albumTitleTxt = trackInfoView.findViewById(R.id.album_heading);
                    final View  albumTitleLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTxt = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitleTxt != null) {
                            albumTitleTxt.setVisibility(View.VISIBLE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setText(trackInfoAlbum);
                            albumTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitleTxt != null) {
                            albumTitleTxt.setVisibility(View.GONE);
                        }
                        if (albumTitleLine != null) {
                            albumTitleLine.setVisibility(View.GONE);
                        }
                        if (albumTxt != null) {
                            albumTxt.setVisibility(View.GONE);
                        }
                    }

                    final View yearTitleTxt = trackInfoView.findViewById(R.id.year_heading);
                    final View yearTitleLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTxt = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitleTxt != null) {
                            yearTitleTxt.setVisibility(View.VISIBLE);
                        }
                        if (yearTitleLine != null) {
                            yearTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setText(trackInfoYear);
                            yearTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitleTxt != null) {
                            yearTitleTxt.setVisibility(View.GONE);
                        }
                        if (yearTitleLine != null) {
                            yearTitleLine.setVisibility(View.GONE);
                        }
                        if (yearTxt != null) {
                            yearTxt.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastTitleTxt = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTxt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitleTxt != null) {
                            shoutcastTitleTxt.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTitleLine != null) {
                            shoutcastTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setText(trackInfoShoutcast);
                            shoutcastTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitleTxt != null) {
                            shoutcastTitleTxt.setVisibility(View.GONE);
                        }
                        if (shoutcastTitleLine != null) {
                            shoutcastTitleLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTxt != null) {
                            shoutcastTxt.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitleTxt = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTitleLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTxt = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitleTxt != null) {
                            descriptionTitleTxt.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTitleLine != null) {
                            descriptionTitleLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTxt != null) {
                            descriptionTxt.setText(trackInfoDescription);
                            descriptionTxt.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; scrolling at once would use the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleTxt != null) {
                            descriptionTitleTxt.setVisibility(View.GONE);
                        }
                        if (descriptionTitleLine != null) {
                            descriptionTitleLine.setVisibility(View.GONE);
                        }
                        if (descriptionTxt != null) {
                            descriptionTxt.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingTrack, so a dialog restored after recreation starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                prepareTrackInfoDialog();
                break;
            case 3:
                if (pendingTrack != null) {
                    final AudioItem nowTrack = pendingTrack;
                    // A live stream is fetched only when its uri differs from lastHtml; otherwise
                    // the dialog goes straight to showTrackInfo with unknown info.
                    if (nowTrack.type.isLiveStream()) {
                        if (isNewHtml(nowTrack.uri)) {
                            pendingTrack = nowTrack;
                            Radio78293StreamInfoListener callback =  new Radio78293StreamInfoListener(this, nowTrack);
                            final StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(nowTrack.uri);
                        } else {
                            showTrackInfo(nowTrack, StreamInfo.unknown());
                        }
                    } else {
                        pendingTrack = nowTrack;
                        Radio78293TrackInfoCallback callback =  new Radio78293TrackInfoCallback(this, nowTrack);
                        // Asset tracks are opened under the playlist folder, or ICON_PATH without
                        // a playlist; a folder of "" leaves the path unchanged.
                        if (nowTrack.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = nowTrack.uri;
                                String folder = playlist != null ? playlist.folder : ICON_PATH;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio78293ShowTrackInfoRunnable(this, nowTrack));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(nowTrack.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Radio78293TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * A null uri never counts as new, and the method only compares without storing anything.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Clears the fetch state at once, then on the main handler removes dialog 3, fills the fields,
     * resets the scroll and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /** Ends a finished fetch: as showTrackInfo does first, so a saved state does not restart it. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** New trackInfo fields are shown from the top, as showTrackInfo does. */
    void updateTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    /**
     * Unknown info leaves the title as is and the stream section empty. With info, a song "S" on
     * track "T" gives "T", two line breaks, then "S"; the stream section lists status, listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem track, StreamInfo info) {
        String status;
        if (info == null || info == StreamInfo.unknown()) {
            trackInfoTitle = track.title;
            status = "";
        } else {
            String separator = System.getProperty("line.separator");
            // The song title follows the title after a blank line. Artist, album and year are set
            // to empty strings below so their sections hide.
            trackInfoTitle = info.getSongTitle().length() > 0 ? track.title + separator + separator + info.getSongTitle() : track.title;
            // A non-zero status shows the online string, zero shows offline.
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    separator + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + separator + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Handles the control bar: play, pause and stop go to the service, previous and next move the
     * service or the local index, and the indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play points the service at this playlist even when it was playing another, and
                // asks for this playlist's current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AudioManager.STREAM_MUSIC;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackId = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", trackId);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                startService(intent);
                trackEvent("Play");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves; otherwise only the local index moves
            // and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
            // mode counts as OFF.
            switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The share item is forced into the toolbar when shareMenuShown is set. The refresh item is
     * kept only when needRefresh is set, and a spinner request made before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items act only with a playlist. Shuffle items leave handled false, so the return
     * value comes from super even though the mode was changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                trackEvent("Refresh");
                break;
            case R.id.share:
                String imageDesc = "";
                // The share text prefers the service's now playing text plus the uri of a remote
                // track; otherwise it describes this playlist's current item; an empty result
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackDesc = audioService.getNowPlayingText();
                    if (trackDesc != null && trackDesc.length() > 0 &&
                            !trackDesc.equals(getString(R.string.no_track))) {
                        imageDesc = getString(R.string.listening_to, trackDesc);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (imageDesc.length() > 0) {
                            imageDesc += " ";
                        }
                        imageDesc += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    imageDesc = describeItem(playlist.getCurrentItem());
                }
                if (imageDesc.length() == 0) {
                    imageDesc = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, imageDesc);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When coming back from stopped, an expandable playlist is expanded again if the manager last
     * reported EXPANDED, or reloaded with a 24 hour max age if it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio78293_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and syncs the controls. Each step is
     * skipped when its flag or field shows it was already done.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // start and bind the audio service
            serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev278432.app406510.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // Storing the bindService result lets a failed bind be tried again on the next start.
            cacheBindRequested = bindService(new Intent("net.mivorio.dev278432.app406510.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev278432.app406510.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev278432.app406510.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev278432.app406510.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service has connected, so it only has an effect when audioService is
        // still set from an earlier connection.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart in the opposite direction and also saves an expandable playlist, unless the
     * manager is already saving, and stops the cache task, the blink and the progress loop.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio78293_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart, and a null trackTitleView also lets
        // syncPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" and a remote uri "u" give
     * "Song (A, 1999) u". An empty title falls back to the uri alone. The result is wrapped in the
     * listening_to string, or is "" when there is neither title nor uri.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            desc = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                desc += " (";
                if (hasArtist) {
                    desc += artist;
                }
                if (hasAlbum) {
                    if (hasArtist) {
                        desc += ", ";
                    }
                    desc += album;
                }
                if (hasYear) {
                    if (hasArtist || hasAlbum) {
                        desc += ", ";
                    }
                    desc += year;
                }
                desc += ")";

            }
            if (item.isRemote()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            desc = item.uri;
        }
        return desc.length() == 0 ? "" : getString(R.string.listening_to, desc);
    }

    /**
     * Uses the group id 1 to 3 as the permission request code, so onRequestPermissionsResult can
     * pick the ringtone type. With the permission already granted the ringtone is set at once and
     * the pending state cleared.
     */
    private void requestRingtonePermission(final int type, final int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is sent only after the user confirms; cancel or
            // dismissal drops the waiting request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio78293.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    // handler for the file write request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grants, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2:{
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3:{
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, grants, results);
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Below Android M no write-settings grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager still counts as having phone service; only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasPhoneService() {
        boolean active = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() ==  TelephonyManager.PHONE_TYPE_NONE) {
            active = false;
        }
        return active;
    }

    /**
     * The confirm dialog opens the system write-settings page for this package, and the answer
     * returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev278432.app406510"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value it receives.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Without a menu item the request is remembered and applied when the options menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only acts while the service plays this playlist. The progress loop is removed before it is
     * posted again, so repeated calls keep a single one-second chain.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The request carries only the file name and the max age; the result arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        final Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.LOAD",
                null, this, Radio78293_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The playlist object goes to the manager through the static setLastPlaylist before the save
     * intent is started; the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent playlistIntent = new Intent("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.SAVE",
                null, this, Radio78293_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio78293_PlaylistManager.setLastPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream and,
     * for the ringtone type, a phone radio; each failure shows its own toast.
     */
    private void setRingtoneFor(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio78293.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio78293.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("net.mivorio.dev278432.app406510.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Radio78293.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio78293.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio78293.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Moves the local index first, then takes the item from the adapter. Without a service or an
     * item only the local index changes. Starting the service with the play intent and binding
     * with the same intent when not bound makes playback work before a connection exists.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(itemId) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AudioManager.STREAM_MUSIC;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TRACK_INDEX", itemId);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a trackless playlist carrying this screen's folder, modes and id; the
     * track arrays travel as resource ids in the intent, and the manager saves PLAYLIST_FILE after
     * expanding.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("net.mivorio.dev278432.app406510.Radio78293.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio78293_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = ICON_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio78293_PlaylistManager.setLastPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILES_RES_ID", R.array.Radio78293_track_files);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio78293_track_titles);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio78293_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio78293_track_types);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("net.mivorio.dev278432.app406510.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }


    /**
     * Creates the adapter once and afterwards only swaps its playlist. Auto-play follows the same
     * rule as onServiceConnected; without a service the flags wait for the connection.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio78293));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameAsService == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (shouldAutoPlay) {
                boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && sameAsService == false)) {
                    playTrack(0);
                }
            } else {
                // Leaves early when no auto-play was requested, so shouldAutoPlay is only cleared
                // after a request was considered.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Private file shared by the shuffle and repeat getters and setters.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev278432.app406510.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored name wins, then the playlist's mode, then the service's, then SEQUENTIAL. A stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        final SharedPreferences prefs = getAudioPreferences();
        final String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffle = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Only the stored value counts, with OFF as default; the playlist's own repeat mode is not
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getAudioPreferences();
        final String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return savedMode != null ? Playlist.RepeatMode.valueOf(savedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on the local and the service playlist objects and persists it with commit,
     * which writes synchronously; a null or empty toast text shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        // SharedPreferences can be used as a map for basic settings
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the new mode through its own setter rather than through its playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        // SharedPreferences can be used as a map for basic settings
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the toast once with empty text and then only changes its text, so a new message
     * replaces one still on screen.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION turned into 0, plus the
     * playback state name and current index when a playlist exists; restoreListPosition reads back
     * only the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches this one; most playback UI
     * updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; play shows in
     * every other case.
     */
    private void updateControls(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void trackEvent(String action) {
        Analytics.logEvent("Radio", action, "Radio78293");
    }

    /**
     * A null or empty name is false without touching the disk; otherwise the path from the cache
     * service is checked for existence.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * Aligns a newly loaded playlist with what the service is playing, then hands it to the
     * service. A service playlist that does not match the loaded one and differs from the field
     * makes the method return without changes.
     */
    private void syncPlaylistToService(final Playlist loaded) {
        if (audioService != null && loaded != null) {
            int index;
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loaded)) return;

                    // If the service's own index is -1 or does not point at its current item, the
                    // current item is found in the loaded list by item, then by uri. For example,
                    // a service playing uri "b" that sits at index 3 of the loaded list makes
                    // index 3 current there.
                    index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loaded.indexOf(track);
                            if (index == -1) {
                                index = loaded.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found leaves the loaded playlist's current index as it was.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes over the service's playback state whenever the service
                // had a playlist.
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = AudioManager.STREAM_MUSIC;
        }
    }

}
