/*
 * Opens HTTP connections with optional Accept and User-Agent headers, screens responses by media
 * type, and streams a body to disk. downloadToFile reports the total length once, then progress
 * per chunk, and lets the callback stop the transfer; the connection is disconnected however it
 * ends.
 */
package net.mivorio.dev278432.app406510;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader.
 */
public class NetworkDownloader {

    public interface DownloadCallback {
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static HttpURLConnection openConnection(String url, String accept, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (accept != null) connection.setRequestProperty("Accept", accept);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String type = connection.getContentType();
        // Only the lowercased media type without parameters is compared, so "Audio/MPEG;
        // charset=x" is checked as "audio/mpeg" and entries must be lowercase; a missing header
        // never counts.
        return type != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response body to a ".part" file beside toFile and renames it once complete, so a
     * failed or stopped download leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, DownloadCallback callback)
            throws IOException {
        File partFile = new File(toFile.getPath() + ".part");
        try {
            InputStream in = connection.getInputStream();
            // getContentLength gives -1 when the length is unknown, and that is passed on
            // unchanged.
            callback.setTotalBytes(connection.getContentLength());
            int chunkSize = callback.getChunkSize();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long nextReport = chunkSize;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // Reports come on crossing each chunk boundary: with a 100000-byte chunk and
                    // full 8192-byte reads, the first comes at 106496 bytes, after 13 reads.
                    if (progressBytes >= nextReport) {
                        nextReport += chunkSize;
                        // Stopping skips the rename, so the partial file is removed below.
                        if (callback.onProgress(progressBytes)) return;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
        } finally {
            // After a successful rename the .part path is gone, so this removes only leftovers.
            partFile.delete();
            connection.disconnect();
        }
    }
}
