/*
 * Runs the three info tasks against a local StationServer and Robolectric's shadow metadata
 * retriever. StreamInfoTask reads a station's status figures, given to the server as key=value
 * properties; on failure onError gets the stream URL and a negative code, and the streamInfo field
 * holds StreamInfo.unknown(). RemoteInfoTask and AssetInfoTask read artist, album and year tags
 * registered for a URL or for a file descriptor. Each task is executed, awaited with get, and then
 * the main looper is idled so its callback fills a Results holder.
 */
package net.mivorio.dev278432.app406510;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    private StationServer station;

    /**
     * Records whichever callbacks a task makes; fields the task never sets keep their defaults.
     */
    static class Results implements StreamInfoTask.ResultListener, TrackInfoCallback {
        StreamInfo streamInfo;
        String html;
        int code;
        TrackInfo trackInfo;

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            this.streamInfo = streamInfo;
        }

        @Override
        public void onError(String html, int code) {
            this.html = html;
            this.code = code;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            this.trackInfo = trackInfo;
        }
    }

    @After
    public void stopStation() {
        // Stops any station a test started, even one whose test failed.
        if (station != null) {
            station.stop();
        }
    }

    /** Starts a station with the status figures given as key=value; returns its stream URL. */
    private String startStation(String... figures) throws Exception {
        Properties properties = new Properties();
        for (String figure : figures) {
            // Splits at "=", so "songTitle=Artist - Song, Live" gives key songTitle and value
            // "Artist - Song, Live"; any text after a second "=" is dropped.
            properties.setProperty(figure.split("=")[0], figure.split("=")[1]);
        }
        // Port 0 picks a free port, and getPort reads it back.
        station = new StationServer(0, properties, null);
        station.start();
        return "http://localhost:" + station.getPort() + "/Radio112699";
    }

    /** Waits for the task's end and hands its result on. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits up to 10 seconds for the background work; the result callback is posted to the
        // main looper, which idle then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private static Results lookUp(String url) throws Exception {
        Results results = new Results();
        finish(new StreamInfoTask(results).execute(url));
        return results;
    }

    private static TrackInfo readTags(String url) throws Exception {
        Results results = new Results();
        // Starts with a non-null TrackInfo, so that a null afterwards shows the task delivered
        // null.
        results.trackInfo = new TrackInfo(null, null, null, null);
        finish(new RemoteInfoTask(results).execute(url));
        return results.trackInfo;
    }

    @Test
    public void streamInfoTaskReadsTheStatusPage() throws Exception {
        String url = startStation("currentListeners=12", "status=1", "peakListeners=40",
                "maxListeners=100", "uniqueListeners=9", "bitrate=128",
                "songTitle=Artist - Song, Live");
        StreamInfo info = lookUp(url).streamInfo;
        // The six figures are joined by spaces so one assertion compares them all.
        assertEquals("12 1 40 100 9 128", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void streamInfoTaskFailures() throws Exception {
        // A page that is no status page: -1. The listener gets the stream URL and unknown().
        String url = startStation("currentListeners=12", "status=1", "peakListeners=40",
                "maxListeners=100", "uniqueListeners=9", "bitrate=high", "songTitle=Song");
        Results results = lookUp(url);
        assertEquals(url + " -1", results.html + " " + results.code);
        assertSame(StreamInfo.unknown(), results.streamInfo);
        station.stop();
        // The server is down: -2.
        results = lookUp(url);
        assertEquals(url + " -2", results.html + " " + results.code);
        assertSame(StreamInfo.unknown(), results.streamInfo);
        // The server has no status page: -3.
        url = startStation();
        results = lookUp(url);
        assertEquals(url + " -3", results.html + " " + results.code);
        assertSame(StreamInfo.unknown(), results.streamInfo);
    }

    @Test
    public void remoteAndAssetInfoTasksReadTags() throws Exception {
        String url = "http://localhost:18000/Radio112699/track.mp3";
        // The tags are registered for the URL's data source, so no server is needed.
        addTags(DataSource.toDataSource(url));
        TrackInfo info = readTags(url);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);

        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        // The file needs content so that it has a length for the descriptor.
        out.write(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
        out.close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // Registered for the same descriptor, offset 0 and length the AssetFileDescriptor carries.
        addTags(DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length()));
        Results results = new Results();
        finish(new AssetInfoTask(results).execute(asset));
        info = results.trackInfo;
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);

        // A file that cannot be read gives null.
        String bad = "http://localhost:18000/Radio112699/bad.mp3";
        // The retriever throws for this source, and the test expects the task to deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException());
        assertNull(readTags(bad));
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    }
}
