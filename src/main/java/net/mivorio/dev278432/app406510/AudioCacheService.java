/*
 * Keeps an in-memory map of audio URIs to cached file paths and download states, fetches and
 * deletes those files through other services, and stores the map in named cache files. Requests
 * come in through onStartCommand actions or through the CacheSession methods of the instance that
 * onBind wraps. Downloads go to FileDownloader, saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and downloads finished for a file that is no longer current go to
 * AudioCacheUpdater. Four receivers registered on the local broadcast manager in onCreate take
 * those services' replies, update the current map and send AudioCache.* broadcasts to the app. A
 * count of active downloads keeps the service in the foreground with a progress notification; when
 * the count reaches zero, changed data is saved and the foreground is dropped.
 */
package net.mivorio.dev278432.app406510;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import net.mivorio.dev278432.app406510.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheSession so bound clients can call the session methods directly on this instance;
 * the same operations are reachable as intent actions through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheSession {

    /**
     * The four receivers are non-null only between their registration in onCreate and their
     * removal in onDestroy; the null checks in both methods keep registration to one per receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is. startSaver refuses a
     * second save of the same name, and saver replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Name of the cache file whose load is in flight, or "". loadCache skips a repeat request for
     * this name, and the loader's CANCELLED, ERROR and FILE_NOT_FOUND replies act only when they
     * name it.
     */
    private String loadingFileName;
    /**
     * URIs whose downloads this service has counted or seen start. Kept null rather than empty, so
     * each removal site resets it to null when the last URI leaves, and isPendingDownload treats
     * null as "none pending".
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. downloadFile raises it once per
     * accepted call; it drops when a download ends or when downloadFile starts nothing, and it is
     * clamped at zero at each drop.
     */
    private int activeDownloads;
    /**
     * Set in onCreate; every broadcast helper sends through it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Stamped by statusListener on every item status change and after a merged or normal load;
     * compared with lastSaveTime by isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of the save that just finished. Example: a save starts at 1000, a
     * status changes at 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is below
     * 1500, so the data still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver sends the save request, and copied into lastSaveTime only when that
     * save reports success.
     */
    private long savingStartTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update edits the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * "" means no cache file has been chosen yet; switchCurrentFile then keeps the unsaved entries
     * by merging them into the first file's map.
     */
    private String currentFileName = "";
    /**
     * When non-empty, any reply that ends the current save (saved, cancelled or failed) starts a
     * load of this file; loadCache and a normal LOADED reply clear it.
     */
    private String pendingFileName = "";
    /**
     * Attached to every map this service makes current; it turns a map's report of a file deletion
     * into a DELETED broadcast or an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if(success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Extra observer; when non-null it receives each status change after the STATUS_CHANGE
     * broadcast has gone out.
     */
    private CacheSession.StatusListener listener;
    /**
     * Attached to whichever map is current. Stamping lastChangeTime here is what lets
     * saveIfChanged and ONLY_IF_CHANGED notice that the map needs saving.
     */
    private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, newState);
            if(listener != null) {
                listener.onStatusChanged(fromUri, newState);
            }
        }
    };
    /**
     * Created when the instance is constructed; onCreate replaces it only when it is null or the
     * EMPTY map and then attaches statusListener, so status reports start only after onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);//Current cache
    /**
     * Static and therefore shared by every instance for the life of the process; putCache creates
     * it on first use as a ConcurrentHashMap, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;//collection of all open caches.

    /**
     * Handles the downloader's five broadcasts. A broadcast is applied to the current map when its
     * cache file name equals currentFileName or when the current map already tracks the URI;
     * otherwise only the updater hand-off for DOWNLOADED happens.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.AUDIO_CACHE_FILENAME");
            boolean matchingCache = false;
            // Example: a download starts while file A is current and finishes after switching to
            // B. The broadcast carries A, currentFileName is B, so matchingCache is false and the
            // current map is touched only if it tracks the URI.
            if(cacheFileName != null && cacheFileName.equals(currentFileName)) matchingCache = true;

            // A started download is marked in the map and added to pendingDownloads, so its later
            // end broadcast lowers activeDownloads; adding here does not raise the count itself.
            if("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (matchingCache || currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A finished download sets the cached flag and DOWNLOADED state on the current map,
            // fires the autoplay PendingIntent when asked, and updates the pending set and
            // counter.
            if("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean shouldDecrement = false;
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
                String toPath;
                if(fromUri != null && fromUri.length() > 0) {
                    if(matchingCache || currentCache.isTracked(fromUri)) {
                        toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.TO_PATH");
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheState.DOWNLOADED);
                        // The PendingIntent comes from the broadcast's own extras; if its target
                        // has been canceled the exception is swallowed and nothing plays.
                        if (intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // The autoplay target is gone; nothing to start.
                                }
                            }
                        }
                        // Only downloads this service counted lower activeDownloads: those for the
                        // current file or still in the pending set. A URI that is merely tracked
                        // otherwise leaves the count unchanged.
                        if (matchingCache || isPendingDownload(fromUri)) {
                            shouldDecrement = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The last download to end saves changed data and removes the
                        // notification. Example: two downloads running, count 2; the first end
                        // brings it to 1 and nothing else happens; the second brings it to 0,
                        // saves and leaves the foreground.
                        if(shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the broadcast names another file or no file, even if the
                    // current map also tracks the URI, in which case the result is recorded both
                    // here and, through the updater, in the named file.
                    if(!matchingCache) {
                        // The download belongs to another cache file; let the updater record it there.
                        toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.TO_PATH");
                        // All three values must be non-empty; a broadcast without a cache file
                        // name ends here with nothing forwarded.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent serviceIntent = new Intent("net.mivorio.dev278432.app406510.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, including the autoplay ones, are copied
                                // first; the explicit KEY, PATH and file name extras are then set
                                // on top.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.KEY", fromUri);
                            serviceIntent.putExtra("net.mivorio.dev278432.app406510.extra.PATH", toPath);
                            // On Android O and later a service started this way must call
                            // startForeground soon after it starts, which the updater is expected
                            // to do.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }

                    }
                }
            }
            // Progress is shown only for downloads that pass the same current-map check; it
            // rewrites the shared foreground notification.
            if("net.mivorio.dev278432.app406510.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (matchingCache || currentCache.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("net.mivorio.dev278432.app406510.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("net.mivorio.dev278432.app406510.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.TO_PATH");
                    // Only the last path segment is shown. Example: "/data/cache/x.mp3" gives
                    // "x.mp3"; a path with no '/' is split at '\\' instead; a null path shows "".
                    String toName = "";
                    if(toPath!=null) {
                        toName = toPath;
                        int pos = toName.lastIndexOf('/');
                        if(pos < 0) pos = toName.lastIndexOf('\\');
                        if (pos >= 0) {
                            toName = toName.substring(pos+1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id that startForeground posts, so this replaces the text and
                    // bar of the foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // A cancelled download gets the CANCELLED state and the same pending-set and counter
            // handling as a finished one, but no cached flag and no rebroadcast.
            if("net.mivorio.dev278432.app406510.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
                boolean shouldDecrement = false;
                if(fromUri != null && fromUri.length() > 0) {
                    if(matchingCache || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheState.CANCELLED);
                        if (matchingCache || isPendingDownload(fromUri)) {
                            shouldDecrement = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download gets the ERROR state, an ERROR broadcast, and the same pending-set
            // and counter handling as a finished one.
            if("net.mivorio.dev278432.app406510.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
                boolean shouldDecrement = false;
                if(fromUri != null && fromUri.length() > 0) {
                    if (matchingCache || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE");
                        // When a message is supplied, the ERROR broadcast carries it in
                        // ERROR_MESSAGE and the URI in FILE, as broadcastErrorMessage does.
                        if(errorMessage!=null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("net.mivorio.dev278432.app406510.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            // With no message the generic ERROR broadcast is sent, whose FILE
                            // extra is "" instead of the URI.
                            broadcastError();
                        }
                        if (matchingCache || isPendingDownload(fromUri)) {
                            shouldDecrement = true;
                        }
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(shouldDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's replies. Only a reply naming the file in savingFileName counts; each of
     * the three outcomes clears savingFileName so a later save of that name can start, then starts
     * any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime records when the save started, so status changes made while
                    // it ran still count as unsaved.
                    lastSaveTime = savingStartTime;
                    // SAVED tells listeners the named file now holds the data.
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // A load deferred until the save finished starts now; loadCache also clears
                    // pendingFileName, and the clearing below repeats it.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the data still counts as changed
            // and the next saveIfChanged tries again.
            if("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A failed save sends the generic ERROR broadcast and also leaves lastSaveTime
            // unchanged.
            if("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                if(fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes. With MERGE_AND_DELETE set, which
     * loadFileIfAvailable requests, another file's map is folded into the current one and that
     * file is removed; otherwise a normal load of the current file is finished.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE comes back on the reply, which is how a merge request is
                    // told apart from a normal load of the same file.
                    boolean reloadOnly = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.MERGE_AND_DELETE", false);
                    if (reloadOnly) {
                        // The current file is never merged into itself.
                        if(fileName.equals(currentFileName)) return;
                        // If no map is registered under the loaded name, the merge reply does
                        // nothing beyond returning.
                        AudioCacheMap map = getCache(fileName);
                        if(map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // The current entries are merged into the loaded map, which then
                            // becomes current with both listeners attached.
                            if(map != currentCache) {
                                if(currentCache != null) {
                                    map.merge(currentCache);
                                }
                            }
                            currentCache = map;
                            // The merged map is registered under the current file's name, and the
                            // loaded name is removed from the registry below; when currentFileName
                            // is "", putCache ignores the call.
                            putCache(currentFileName, currentCache);
                            // getFileStreamPath points into the app's private files directory; the
                            // file is deleted on a background task and its result is not used.
                            File file = getFileStreamPath(fileName);
                            String toPath = file.getAbsolutePath();
                            if(file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Nothing to do once the merged file is removed.
                                    }
                                });
                                task.execute(toPath);
                            }
                            // Marks the merged name so loadFileIfAvailable will not request it
                            // again.
                            markNotFound(AudioCacheService.this, fileName);
                            if(cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            // Stamping the change time makes the merged data count as unsaved, so
                            // the next saveIfChanged writes it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A normal load counts only if its file is still current; a reply for a file
                    // switched away from is dropped, and loadingFileName is not cleared in that
                    // case.
                    if (fileName.equals(currentFileName)) {
                        // Here loadingFileName still equals fileName, so if no map were
                        // registered, the loadCache call inside switchToFile would return at once
                        // instead of starting the same load again; when a map is found, the
                        // temporary entries gathered meanwhile are merged in.
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            if("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                if(fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            // In merge mode a missing file is only marked as not found, and markNotFound ignores a
            // null name; in normal mode an ERROR is broadcast only for the load in flight.
            if("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                boolean reloadOnly = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.MERGE_AND_DELETE", false);
                if(reloadOnly) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // In merge mode a failed load is ignored and no not-found mark is written, so
            // loadFileIfAvailable may request the file again.
            if("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
                boolean reloadOnly = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.MERGE_AND_DELETE", false);
                if (!reloadOnly && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the updater's replies about downloads recorded in another cache file; the counter
     * drops only for URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.PATH");
                    // Autoplay extras are read from the updater's reply; a canceled PendingIntent
                    // is ignored.
                    if (intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // The autoplay target is gone; nothing to start.
                            }
                        }
                    }
                    // A pending URI leaves the set and releases its count; in both branches the
                    // DOWNLOADED broadcast goes out.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // A cancelled update releases the count only for a pending URI and sends no broadcast.
            if("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update releases the count only for a pending URI and sends no broadcast.
            if("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every AudioCacheMap this service creates gets this size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call posts the notification under the same id, so repeated calls update one foreground
     * notification instead of stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call needs exactly one matching decrement, or the foreground notification stays up.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Paired with startForegroundNotification for download requests that start nothing; the last
     * release saves changed data before leaving the foreground.
     */
    private void releaseForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Registers a map in the shared registry. A null or empty name is ignored; a null map removes
     * the name instead.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if(fileName==null || fileName.length() <= 0) return;
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(cacheMaps == null) return;
        if(cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if(fileName==null || fileName.length() <= 0) return null;
        if(cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Writes a "notfound_" flag for the name into preferences named after this class; apply writes
     * it in the background. loadFileIfAvailable reads the flag and skips a marked name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. Only the file name
     * travels in the intent, and the map is registered under that name in the shared registry just
     * before the save starts.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if(fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCache(fileName, cacheMap);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * currentFileName changes immediately. If no map is registered under the name, a new map
     * becomes current at once, holding the gathered entries when loadWithTempData is set, and the
     * file is loaded in the background; its LOADED reply calls
     * this method again.
     */
    private void switchToFile(String fileName, boolean loadWithTempData) {
        // currentFileName changes before the lookup, so a reply arriving afterwards is already
        // compared against the new name.
        currentFileName = fileName;
        AudioCacheMap cache = getCache(currentFileName);
        if(cache == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // Without loadWithTempData the new map starts empty and the previous entries stay only
            // in whatever map they were registered under.
            if(loadWithTempData && previous != null) {
                currentCache.merge(previous);
            }
            currentCache.statusListener = statusListener;
            putCache(currentFileName, currentCache);
            loadCache(currentFileName);
        }
        else {
            // A registered map may have been created without this service's listeners, so both are
            // attached before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if(loadWithTempData && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);//current cache goes in, previous data preserved.
            }
            currentCache = cache;
        }
    }

    /**
     * Saves the current map under currentFileName only when a status changed after the last
     * successful save started; startSaver ignores the call when no file name is set.
     */
    private void saveIfChanged() {
        if(isChangedSinceSave()) {
            long timestamp = System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName; SAVE_CACHE
     * and switchCurrentFile use it.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * Every broadcast helper below sends through the local broadcast manager with the DEFAULT
     * category, so only receivers in this process that include that category receive it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name string, and the URI in the FILE extra.
     */
    private void broadcastStatusChange(String fromUri, CacheState newState) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.STATUS", newState.name());
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is "" here, which is how this generic error differs from
     * broadcastErrorMessage.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String error) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev278432.app406510.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE", error);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: a change stamped in the same millisecond the last save started counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once with the "audio_cache" channel that onCreate creates on Android O and later;
     * ongoing and alert-once, so progress updates neither re-alert nor can be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves it unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned on each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // NetworkState is set up first because downloadFile and deleteCachedFile query it; the
        // broadcast manager is fetched before any receiver is registered.
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The instance-creation map is reused unless it is missing or the EMPTY map; either way
        // statusListener is attached here.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = statusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be in flight for a freshly registered receiver, so the marker is
                // reset.
                savingFileName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise no load can be in flight, so the marker is reset.
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev278432.app406510.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply from a helper service reaches this instance
        // during or after teardown.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs after savingFileName was cleared above, so a save already in flight
        // for the same name does not block it.
        saveIfChanged();
        if(currentCache!=null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With currentCache null, every session method below falls back to its empty result or
        // does nothing.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing besides starting the service; START_NOT_STICKY asks the
        // system not to recreate the service after it is killed.
        String action = intent.getAction();
        if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.START")) {
        }
        else if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to the current file; if that is empty too, startSaver
            // ignores the request.
            String cacheFileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
            if(cacheFileName==null || cacheFileName.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            boolean saveNow = true;
            // ONLY_IF_CHANGED skips the save when no status changed since the last successful save
            // started.
            if(intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.ONLY_IF_CHANGED", false)) {
                if(!isChangedSinceSave()) {
                    saveNow = false;
                }
            }
            if(saveNow) {
                saveCache(cacheFileName);
            }
        }
        else if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.LOAD_CACHE")) {
            // Starts a load only; currentFileName is unchanged, so a normal LOADED reply is
            // applied only if this name is already the current file.
            String cacheFileName = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FILENAME");
            if(cacheFileName==null || cacheFileName.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    cacheFileName = currentFileName;
                }
            }
            loadCache(cacheFileName);
        }
        else if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if(action.equals("net.mivorio.dev278432.app406510.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Starts AudioCacheLoader for the name unless it is null, empty or already loading; a load of
     * the deferred file clears pendingFileName.
     */
    void loadCache(String cacheFileName) {
        if(cacheFileName==null || cacheFileName.length() <= 0 || cacheFileName.equals(loadingFileName)) return;
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        if(cacheFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        // The four setters forward to the current map and do nothing after onDestroy has cleared
        // it.
        if(currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setItemProgressAndStatus(String fromUri, int progress, CacheState newState) {
        if(currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, progress, newState);
        }
    }

    @Override
    public void setItemStatus(String fromUri, CacheState newState) {
        if(currentCache != null) {
            currentCache.setStatus(fromUri, newState);
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean on) {
        if(currentCache != null) {
            currentCache.setCached(fromUri, on);
        }
    }

    /**
     * Returns true when the URI is already downloading, already cached with its file present, or
     * newly queued; returns false for a null or empty URI, no current map, or no network.
     */
    @Override
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns before the count is raised, so each URI holds at most one
        // count.
        if(isPendingDownload(fromUri)) return true;//Already downloading
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters the foreground and counts one active download before the cache and
        // network checks below run. Paths that start no download release that count.
        startForegroundNotification(notification);
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            String toPath;
            // A recorded path whose file has gone falls through and is downloaded again.
            if(!overwrite && currentCache.isCached(fromUri)) {
                toPath = currentCache.getCachedPath(fromUri);
                if(new File(toPath).exists()) {
                    currentCache.setStatus(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    releaseForegroundNotification();
                    return true;
                }
            }
            // Without a connection nothing is queued, the increment above is released and false
            // is returned.
            if(NetworkState.isConnected()) {
                currentCache.setStatus(fromUri, CacheState.QUEUED);
                // The directory is created if needed; mkdirs is also called when it already
                // exists.
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // A fresh path is created and stored in the map before the downloader starts, and
                // the same stored path is sent as TO_PATH.
                toPath = currentCache.createCachedPath(fromUri);
                currentCache.setCachedPath(fromUri, toPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", currentCache.getCachedPath(fromUri));
                intent.putExtra("net.mivorio.dev278432.app406510.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY", autoplay);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("net.mivorio.dev278432.app406510.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The overwrite argument only decides whether the cached-file shortcut above is
                // skipped; the downloader always gets OVERWRITE false.
                intent.putExtra("net.mivorio.dev278432.app406510.extra.OVERWRITE", false);
                // A response of type text/html is listed as unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev278432.app406510.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added after the downloader is started; a DOWNLOADING broadcast for the same URI
                // adds it again, which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        releaseForegroundNotification();
        return false;
    }

    @Override
    public boolean downloadDefault(String fromUri) {
        // Plain download: the cached-file shortcut applies, with no autoplay.
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public void cancelDownload(String fromUri) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request; the count is released later
        // when the downloader's CANCELLED broadcast arrives.
        if(currentCache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheState state = currentCache.getStatus(fromUri);
        if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent intent = new Intent("net.mivorio.dev278432.app406510.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
            intent.putExtra("net.mivorio.dev278432.app406510.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("net.mivorio.dev278432.app406510.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public boolean deleteCachedFile(String fromUri) {
        //Reset item
        if(currentCache != null && fromUri != null && fromUri.length() > 0) {
            if(NetworkState.isConnected()) {
                if (currentCache.isCached(fromUri)) {
                    final String path = currentCache.getCachedPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // When the delete finishes, success clears the cached flag and resets
                            // the item to READY; failure only broadcasts an error message.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if(success) {
                                        currentCache.setCached(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // A recorded file that no longer exists is reset at once, with no
                            // DELETED broadcast.
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        // Each getter answers from the current map, or with an empty item, "" or false once
        // onDestroy has cleared it.
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public boolean isTracked(String fromUri) {
        return currentCache != null ? currentCache.isTracked(fromUri) : false;
    }

    @Override
    public boolean isInCache(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    @Override
    public String getCachedPath(String fromUri) {
        return currentCache != null ? currentCache.getCachedPath(fromUri) : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        return currentCache != null ? currentCache.getTempPath(fromUri) : "";
    }

    /**
     * Requests a merge load of another file unless the name is marked not found or is the current
     * file; loadingFileName is not set, so repeat calls are not merged into one request.
     */
    @Override
    public void loadFileIfAvailable(String fileName) {
        if (fileName.length() > 0) {
            boolean fileNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!fileNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.FILENAME", fileName);
                intent.putExtra("net.mivorio.dev278432.app406510.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The same name does nothing. With no file open yet, the unsaved entries move into the new
     * file's map; otherwise the current map is registered and saved under the old name, and the
     * new file opens without merging.
     */
    @Override
    public void switchCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (currentCache != null) {
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // No file open yet: keep the unsaved data in the new cache.
                    switchToFile(cacheFileName, true);
                    return;
                }
                putCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            // Also reached when currentCache is null, in which case nothing is saved before
            // switching.
            switchToFile(cacheFileName, false);
        }
    }

    /**
     * True only when the set exists, the URI is non-null and the set holds it.
     */
    boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null && fromUri!=null && pendingDownloads.contains(fromUri));
    }
}
