package net.mivorio.dev278432.app406510;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from the Shoutcast status page at its server, /7.html at the
 * stream URL's host and port: &lt;body&gt;currentListeners,status,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle&lt;/body&gt;.
 * <p>
 * On failure the listener gets onError with the stream URL and a code, then
 * onStreamInfo(StreamInfo.unknown()). Codes -1 and -3 say that the server has no usable status
 * page, so asking it again is no use; -2 may pass.
 */
public class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The page is not a status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_CONNECTION = -2;
    /** The server answered the status page with an HTTP error. */
    static final int ERROR_NO_PAGE = -3;

    public interface ResultListener {
        void onStreamInfo(StreamInfo streamInfo);

        /** html is the stream URL whose status page failed. */
        default void onError(String html, int code) {
        }
    }

    private final ResultListener listener;
    private String url;
    private int error;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast serves the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder text = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                page = text.toString();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        String[] figures = start < 0 || end < start
                ? new String[0] : page.substring(start + 6, end).split(",", 7);
        try {
            if (figures.length == 7) {
                return new StreamInfo(Integer.parseInt(figures[0].trim()),
                        Integer.parseInt(figures[1].trim()), Integer.parseInt(figures[2].trim()),
                        Integer.parseInt(figures[3].trim()), Integer.parseInt(figures[4].trim()),
                        Integer.parseInt(figures[5].trim()), figures[6]);
            }
        } catch (NumberFormatException e) {
            // not a status page
        }
        error = ERROR_BAD_PAGE;
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo streamInfo) {
        if (streamInfo == null) {
            listener.onError(url, error);
            streamInfo = StreamInfo.unknown();
        }
        listener.onStreamInfo(streamInfo);
    }
}
