/*
 * Downloads one URL into a file in a single blocking call, checking status and content type before
 * any byte is written. The body is copied in 8 KiB reads, and the listener hears the total length
 * first, then progress every chunkSize bytes or more, and can stop the copy. Only a finished,
 * unstopped copy is renamed onto the target, and the connection is always disconnected.
 */
package com.mivorio.dev452380.app456450;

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
 * Fetches a URL into a file over HTTP. The body goes to the file's partial name first and is
 * renamed when complete, so a file at the target is always whole.
 */
public final class Downloader {
    /** Appended to the target's path while the body is being written. */
    public static final String PARTIAL_SUFFIX = ".part";

    public interface DownloadListener {
        /** Bytes between two progress reports. */
        int chunkSize();

        /** Reports the bytes written so far; true stops the download and drops the file. */
        boolean onProgress(long bytes);

        /** The body's length, or 0 when the server does not tell it. */
        void setTotalBytes(long bytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for a failed connection, a response other than 2xx, or a Content-Type in
     * unacceptableMimeTypes. The last report always comes with the whole length.
     */
    public static void download(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request and reads the status line.
            int code = connection.getResponseCode();
            // Example: 206 / 100 is 2 and passes, while 304 gives 3 and throws.
            if (code / 100 != 2) {
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a missing header becomes
            // "".
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException(fromUri + ": unacceptable content type " + mimeType);
            }
            // An unknown length, -1, is reported as 0.
            listener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            File partial = new File(file.getPath() + PARTIAL_SUFFIX);
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                int n;
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // chunkSize is asked on every read. Example: with chunkSize 20000 and full
                    // 8192-byte reads, reports come at 24576, 49152 and so on.
                    if (bytes - reported >= listener.chunkSize()) {
                        stopped = listener.onProgress(bytes);
                        reported = bytes;
                    }
                }
                // The tail after the last report gets one more, so 50000 bytes in all end with a
                // report of 50000.
                if (!stopped && bytes != reported) {
                    stopped = listener.onProgress(bytes);
                }
            }
            if (stopped) {
                // A stopped download deletes the partial file and returns without an exception,
                // leaving the target as it was.
                partial.delete();
            }
            else if (!partial.renameTo(file)) {
                partial.delete();
                throw new IOException("Unable to write " + file);
            }
        }
        finally {
            // Runs whether the download succeeds, is stopped or throws.
            connection.disconnect();
        }
    }
}
