/*
 * Downloads a URL to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's
 * extras plus its own. onStartCommand runs on the main thread and handles cancel requests at once
 * by setting volatile flags that the worker and the current DownloadProgressListener read.
 * onHandleIntent reads the request and calls downloadFile, which resolves the target file, holds a
 * WiFi lock and hands the connection to NetworkDownloader. Only the running download's URI and
 * timestamp are kept, so a targeted cancel can match only that download.
 */
package net.mivorio.dev278432.app406510;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast from this service goes through it, so they stay within the
     * app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * fromUri and timestamp identify the download on the worker thread; they are volatile because
     * onStartCommand reads them from the main thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * Listener of the current download; the cancel paths set its flag so its next progress
     * callback reports the cancellation.
     */
    DownloadProgressListener progressListener;

    /**
     * Set when onStartCommand has already sent CANCELLED, so onHandleIntent does not send a second
     * one.
     */
    private volatile boolean cancelReported;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a running download see the cancellation at its next progress
        // callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check if this is the cancel command
        if (intent != null) { // command from Intent
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev278432.app406510.FileDownloader.action.CANCEL")) {

                String cancelUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");

                long cancelTimestamp = intent.getLongExtra("net.mivorio.dev278432.app406510.extra.TIMESTAMP", 0);
                // The timestamp check applies only when both values are nonzero; for example, a
                // cancel stamped 5 against a running download stamped 7 is ignored, while 7 or 9
                // cancels it.
                boolean validTimestamp = !( (cancelTimestamp != 0) && (timestamp != 0) )
                        || cancelTimestamp >= timestamp;

                // A cancel without a URI stops whatever is running; one with a URI must be
                // nonempty, equal the current fromUri and pass the timestamp check.
                if (cancelUri == null ||
                        ( cancelUri.length() > 0 && cancelUri.equals(fromUri) && validTimestamp ) ) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    cancelReported = true;
                    stopSelf();
                }
            }
        }

        // The superclass queues every intent, cancels included, for onHandleIntent, which is why
        // that method returns early for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("net.mivorio.dev278432.app406510.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        fromUri = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev278432.app406510.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev278432.app406510.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("net.mivorio.dev278432.app406510.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev278432.app406510.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File newFile = downloadFile(fromUri, toPath,
                    acceptHeader, unacceptableTypes, overwrite,
                    intent);

            // A cancellation takes precedence over success, so a cancelled download never sends
            // DOWNLOADED even when a file was returned.
            if (cancelled) {
                if (!cancelReported) broadcastCancelled(fromUri, intent);
                return;
            }

            if (newFile != null) {
                String absolutePath = newFile.getAbsolutePath();
                Intent downloaded = new Intent();
                downloaded.setAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The request extras are copied first, so the TO_PATH put afterwards holds the
                // resolved absolute path, including any guessed filename, instead of the requested
                // one.
                if (intent != null) downloaded.putExtras(intent.getExtras());
                downloaded.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
                downloaded.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", absolutePath);
                broadcastManager.sendBroadcast(downloaded);
            }
        }
        else {
            // Sent when either the source URI or the target path extra is missing.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters),
                    intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableTypes, boolean overwrite,
                              Intent intent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // When the target is a directory, the filename is guessed from the URL and the file is
        // placed inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off and an existing file, that file is returned untouched, so the caller
        // reports DOWNLOADED without any network access.
        if (!overwrite && toFile.exists())
            return toFile;

        // Hold a WiFi lock while downloading
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so one release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String absolutePath = toFile.getAbsolutePath();
            Intent downloading = new Intent();
            downloading.setAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloading.putExtras(intent.getExtras());
            downloading.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
            downloading.putExtra("net.mivorio.dev278432.app406510.extra.TO_PATH", absolutePath);
            broadcastManager.sendBroadcast(downloading);

            // The listener gets its own copy of the request intent for the extras of its progress
            // broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = NetworkDownloader.openConnection(fromUri, acceptHeader, null,
                    30000, 60000);
            if (connection != null) {
                // The content type is checked before any data is read; FileNotFoundException is an
                // IOException, so the catch below turns it into an ERROR broadcast.
                if (unacceptableTypes != null
                        && NetworkDownloader.hasUnacceptableContentType(connection, unacceptableTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkDownloader.downloadToFile(connection, toFile, listener);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(),
                    intent);
            return null;
        }
        finally {
            // Runs on success and on any exception, so the lock is never left held after this
            // method returns.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelled = new Intent();
        cancelled.setAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) cancelled.putExtras(originalIntent.getExtras());
        cancelled.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent error = new Intent();
        error.setAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) error.putExtras(originalIntent.getExtras());
        error.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        error.putExtra("net.mivorio.dev278432.app406510.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcasts download progress and carries the cancel flag for the running download.
     */
    final class DownloadProgressListener implements NetworkDownloader.DownloadCallback {

        /**
         * Stays 0 until setTotalBytes is called, in which case getChunkSize returns the 2 MB
         * minimum.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a floor of 2 MB: 100 MB (104857600 bytes) gives
            // 5242880, while 10 MB gives 524288, which is raised to 2097152.
            int chunkSize = (int)(totalBytes * 0.05);
            int minimumChunkSize = 2*1048576; // At least 2 MB per chunk
            return chunkSize > minimumChunkSize ? chunkSize : minimumChunkSize;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Check if download operation has been cancelled
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes,
                        originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent progress = new Intent();
        progress.setAction("net.mivorio.dev278432.app406510.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) progress.putExtras(originalIntent.getExtras());
        progress.putExtra("net.mivorio.dev278432.app406510.extra.FROM_URI", fromUri);
        progress.putExtra("net.mivorio.dev278432.app406510.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("net.mivorio.dev278432.app406510.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progress);
    }
}
