/*
 * Runs one file download per queued intent, fetching a URI into a path through Downloader.download
 * while holding a Wi-Fi lock. It reports start, progress, completion, error and cancellation as
 * local broadcasts that copy the caller's extras. Cancel intents are inspected in onStartCommand
 * on the main thread, before they reach the worker queue. They are matched against the fromUri and
 * timestamp fields that onHandleIntent writes for the current download. A match sets the cancelled
 * flags on the service and on the active ProgressReporter, whose onProgress return value carries
 * the flag back into Downloader.
 */
package com.mivorio.dev452380.app456450;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    // Actions for FileDownloader.
    public static final String ACTION_CANCEL = "com.mivorio.dev452380.app456450.FileDownloader.action.CANCEL";

    // Broadcasts.
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev452380.app456450.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev452380.app456450.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev452380.app456450.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev452380.app456450.FileDownloader.broadcast.PROGRESS";

    // Intent extras.
    public static final String EXTRA_FROM_URI = "com.mivorio.dev452380.app456450.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev452380.app456450.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev452380.app456450.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev452380.app456450.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev452380.app456450.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev452380.app456450.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev452380.app456450.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev452380.app456450.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev452380.app456450.extra.TIMESTAMP";

    /**
     * Assigned in onCreate, so no broadcast helper can run before the service is created.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced with a fresh listener for each download; volatile because onStartCommand and
     * onDestroy read it from the main thread while the worker thread assigns it.
     */
    volatile ProgressReporter reporter;
    /**
     * Shared between the main thread, which sets it on cancel or destroy, and the worker thread,
     * which reads it after the download returns.
     */
    private volatile boolean cancelled;
    /**
     * Timestamp of the download in progress, compared in onStartCommand against a cancel request's
     * timestamp.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Also marks the current reporter, so a download still running sees the cancel on its next
        // progress callback.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents are already handled in onStartCommand and only pass through the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields rather than locals so onStartCommand can match cancel requests against
        // the download now running.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Null here means an IOException that downloadFile has already broadcast as an error.
        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports cancelled even when a file
        // object came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        }
        else if (file != null) {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // An older cancel does not stop a newer download: with a running timestamp of 100,
                // a cancel stamped 90 fails, while 100, 150 or 0 match. A zero on either side
                // always matches.
                boolean match = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal the current fromUri.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && match)) {
                    // Canceled.
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent is still handed to super, so it is also queued like any other intent
        // (and the service stops after it); onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Helpers.
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a filename guessed from the URI, e.g. a URI ending in
        // /a/report.pdf is saved as report.pdf inside it.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // This exception is not caught in this class and propagates out of onHandleIntent.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }
        // When overwrite is false and the file exists, nothing is fetched and the existing file is
        // returned, which onHandleIntent then reports as downloaded.
        if (overwrite || !file.exists()) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in the finally block frees the
                    // lock however it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex) {
                        // A failed acquire is only logged; the download proceeds without the lock.
                        ex.printStackTrace();
                    }
                }
                final String finalFilename = file.getAbsolutePath();
                Intent start = new Intent();
                start.setAction(BROADCAST_DOWNLOADING);
                start.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // The caller's extras are copied first so the URI and resolved path written
                    // next override any values with the same keys.
                    start.putExtras(intent.getExtras());
                }
                start.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                start.putExtra(FileDownloader.EXTRA_TO_PATH, finalFilename);
                broadcastManager.sendBroadcast(start);
                // Each download gets its own reporter, which holds a copy of the request intent
                // for its progress broadcasts.
                reporter = new ProgressReporter(fromUri, new Intent(intent));
                Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), intent);
                return null;
            }
            finally {
                // isHeld guards the release because acquire may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return file;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelled = new Intent();
        cancelled.setAction(BROADCAST_CANCELLED);
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // As in every broadcast helper, the request's extras are copied before the URI is set,
            // so the URI passed in wins.
            cancelled.putExtras(intent.getExtras());
        }
        cancelled.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(cancelled);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent downloaded = new Intent();
        downloaded.setAction(BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            downloaded.putExtras(intent.getExtras());
        }
        downloaded.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        downloaded.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloaded);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            error.putExtras(intent.getExtras());
        }
        error.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        // The message comes from the IOException or a string resource, and may be null when the
        // exception has no message.
        error.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    // Callback from Downloader.
    final class ProgressReporter implements Downloader.DownloadListener {
        /**
         * Set from the main thread by onStartCommand or onDestroy and returned by onProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        /**
         * Stays 0 until Downloader calls setTotalBytes, so earlier progress broadcasts report a
         * total of 0.
         */
        private long totalBytes;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int chunkSize() {
            // Five percent of the total with a 2 MB floor: 104857600 bytes gives 5242880, 10485760
            // bytes gives 524288 and is raised to 2097152, and an unknown total of 0 also gives
            // 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152); // 2 MB minimum
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once a cancel is requested, no further progress broadcasts are sent.
            if (!cancelled) {
                // Broadcast Stuff.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, bytes);
                broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Returns true after cancellation, passing the request back to Downloader.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
