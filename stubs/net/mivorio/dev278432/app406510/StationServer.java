package net.mivorio.dev278432.app406510;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the radio stations' Shoutcast stream servers, which are outside this app. For any
 * station path it serves the server's status page /7.html with the figures it is given, and the
 * audio (the bytes of a given file, or a few frames of silent MP3) as audio/mpeg at every other
 * path: the live stream (/Radio112699) and files for the cache (/Radio112699/track.mp3).
 * Without figures it has no status page (404).
 *
 * <pre>java stubs/net/mivorio/dev278432/app406510/StationServer.java [FILE.properties] [key=value ...]</pre>
 * keys: currentListeners status peakListeners maxListeners uniqueListeners bitrate songTitle,
 * and port (default 18000), audio (a file).
 */
public class StationServer implements HttpHandler {
    private static final String[] FIGURES = {"currentListeners", "status", "peakListeners",
            "maxListeners", "uniqueListeners", "bitrate", "songTitle"};

    private final HttpServer server;
    private final Properties figures;
    private final byte[] audio;

    /** port 0 takes a free port; audio null serves silence. */
    public StationServer(int port, Properties figures, byte[] audio) throws IOException {
        this.figures = figures;
        this.audio = audio != null ? audio : silentMp3(20);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = audio;
        String type = "audio/mpeg";
        if (exchange.getRequestURI().getPath().equals("/7.html")) {
            if (figures.getProperty(FIGURES[0]) == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            StringBuilder page = new StringBuilder("<html><body>");
            for (int i = 0; i < FIGURES.length; i++) {
                page.append(i > 0 ? "," : "").append(figures.getProperty(FIGURES[i], ""));
            }
            body = page.append("</body></html>").toString().getBytes("UTF-8");
            type = "text/html";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, with no sound in them. */
    static byte[] silentMp3(int frames) {
        byte[] data = new byte[417 * frames];
        for (int i = 0; i < data.length; i += 417) {
            data[i] = (byte) 0xFF;
            data[i + 1] = (byte) 0xFB;
            data[i + 2] = (byte) 0x90;
            data[i + 3] = (byte) 0x64;
        }
        return data;
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                settings.setProperty(arg.substring(0, equals), arg.substring(equals + 1));
            } else {
                InputStream in = new FileInputStream(arg);
                settings.load(in);
                in.close();
            }
        }
        String audio = settings.getProperty("audio");
        StationServer station = new StationServer(
                Integer.parseInt(settings.getProperty("port", "18000")), settings,
                audio != null ? Files.readAllBytes(Paths.get(audio)) : null);
        station.start();
        System.out.println("Station server on http://localhost:" + station.getPort() + "/");
    }
}
