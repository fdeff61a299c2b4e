/*
 * Stand-in for a radio station, on this machine. No real station can be reached from here, so this
 * small server does the station's work for the app: it serves the remote audio files that the
 * playlists name (with Content-Length and Range), an endless live stream per listener, and the
 * SHOUTcast-style status page /7.html, computed from its own listeners. Its audio is a generated
 * tone (8 kHz, 8-bit mono WAV, so 64 kbps).
 *
 * Start: java stubs/station/StationServer.java [port]   (port 8652 unless given)
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StationServer {
    public static final int DEFAULT_PORT = 8652;
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    static final String STREAM_TITLE = "Stand-in Station - 440 Hz tone";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final int maxListeners;
    private final int fileBytesPerSecond;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final byte[] streamLoop = tone(440, 1);
    private final Set<String> uniqueListeners = new HashSet<>();
    private final HttpServer server;
    private int currentListeners;
    private int peakListeners;

    /** A station on the given port (0 picks a free one), with 32 listener slots. */
    public StationServer(int port) throws IOException {
        this(port, 32, 0);
    }

    /** fileBytesPerSecond limits how fast files are sent (0: as fast as the network goes). */
    public StationServer(int port, int maxListeners, int fileBytesPerSecond) throws IOException {
        this.maxListeners = maxListeners;
        this.fileBytesPerSecond = fileBytesPerSecond;
        files.put("track1.wav", wav(tone(523, 2), 2 * SAMPLE_RATE));
        files.put("track2.wav", wav(tone(659, 3), 3 * SAMPLE_RATE));
        files.put("track3.wav", wav(tone(784, 4), 4 * SAMPLE_RATE));
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                sendStatus(exchange);
            } else if (path.equals("/stream") || path.equals("/stream/")) {
                sendStream(exchange);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                sendFile(exchange, files.get(path.substring(7)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field, stream status, is always 1 here, whereas a SHOUTcast server
            // reports 0 while no source is connected.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + uniqueListeners.size() + "," + BITRATE_KBPS + "," + STREAM_TITLE;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void sendFile(HttpExchange exchange, byte[] data) throws IOException {
        int start = 0;
        int end = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, data.length - Integer.parseInt(m.group(2)));
            } else {
                start = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) {
                    end = Math.min(end, Integer.parseInt(m.group(2)));
                }
            }
            if (start >= data.length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = end - start + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        OutputStream out = exchange.getResponseBody();
        int chunk = fileBytesPerSecond > 0 ? Math.max(1, fileBytesPerSecond / 10) : 8192;
        for (int pos = start; pos <= end; pos += chunk) {
            out.write(data, pos, Math.min(chunk, end + 1 - pos));
            if (fileBytesPerSecond > 0) {
                out.flush();
                pause(100);
            }
        }
    }

    /** An endless WAV stream of the station's tone, sent in real time, one per listener. */
    private void sendStream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // An Icy-MetaData request header is ignored, so no icy-metaint header is sent and no
            // title blocks are mixed into the audio. A SHOUTcast server sends both when the client
            // asks for them.
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", "Stand-in Station");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav(new byte[0], Integer.MAX_VALUE - 44));
            int chunk = SAMPLE_RATE / 10;
            for (int pos = 0; ; pos = (pos + chunk) % streamLoop.length) {
                out.write(streamLoop, pos, Math.min(chunk, streamLoop.length - pos));
                out.flush();
                pause(100);
            }
        } catch (IOException listenerLeft) {
            // The listener closed the stream.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Unsigned 8-bit samples of a sine tone. */
    static byte[] tone(int hertz, int seconds) {
        byte[] samples = new byte[SAMPLE_RATE * seconds];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE));
        }
        return samples;
    }

    /** A WAV header announcing dataLength bytes, followed by the given samples. */
    static byte[] wav(byte[] samples, int dataLength) {
        byte[] out = new byte[44 + samples.length];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength).put(samples);
        return out;
    }

    public static void main(String[] args) throws IOException {
        StationServer station = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        station.start();
        System.out.println("Station on http://localhost:" + station.getPort()
                + "/ : /files/" + String.join(", /files/", station.files.keySet()) + ", /stream, /7.html");
    }
}
