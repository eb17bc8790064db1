/*
 * Reads the tags of one asset file on the background side. doInBackground's result, or null on
 * failure, reaches onPostExecute, which passes it to the callback given at construction.
 */
package net.mivorio.dev278432.app406510;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file through its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor passed to the task is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into the packed APK, so the start offset and length
            // pick out this file's bytes.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Unreadable data, for which MediaMetadataRetriever throws at runtime, reaches the
            // callback as null.
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here, so the caller must not reuse it.
                file.close();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
