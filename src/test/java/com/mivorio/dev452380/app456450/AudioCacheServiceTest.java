/*
 * Robolectric tests drive AudioCacheService through onStartCommand intents and direct calls, then
 * hand each service intent the app queued to its IntentService one at a time, so the downloader,
 * loader, saver and updater steps run in a fixed order on the test thread. A local StationServer
 * supplies the files. A LocalBroadcastManager receiver records every cache broadcast, and checks
 * read the newest match. The java.io.tmpdir property is redirected per test and restored
 * afterwards, and each selected cache name is unregistered in tearDown so the static cache
 * registry starts empty for the next test. The last test exercises AudioCacheMap's eviction on its
 * own.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the tests build; for example the source extra is P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.mivorio.dev452380.app456450.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents in arrival order; received scans from the end, so later broadcasts of the same
     * action win.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every cache file name a test selected, so tearDown can drop its registration; a name
     * selected twice is simply cleared twice.
     */
    private final List<String> cacheFiles = new ArrayList<>();
    /**
     * Controllers tearDown destroys; a test that destroys one itself removes it from this list
     * first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private StationServer station;
    private String tmpdir;

    @Before
    public void setUp() throws Exception {
        // Android's ActivityThread points java.io.tmpdir at the app's cache folder.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Addresses are built from getPort in url(), not from the value passed here.
        station = new StationServer(0);
        station.start();
        IntentFilter filter = new IntentFilter();
        // Registers the six cache broadcasts plus the downloader's cancel broadcast.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // IntentFilter matching requires every category on an intent to be in the filter, so
        // intents carrying CATEGORY_DEFAULT would be missed without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Services are destroyed while the receiver is still registered and the station still
        // runs.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        station.stop();
        System.setProperty("java.io.tmpdir", tmpdir);
        for (String name : cacheFiles) {
            // Passing null drops the registered map, so a later service with the same name starts
            // with nothing in memory.
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String name) {
        return "http://127.0.0.1:" + station.getPort() + "/files/" + name;
    }

    private ServiceController<AudioCacheService> startCacheService() {
        // Only create() runs; tests call onStartCommand themselves with their own start ids.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    /** A started cache service with this cache file selected; its loader has run (and found no file yet). */
    private AudioCacheService startCacheService(String filename) {
        AudioCacheService service = startCacheService().get();
        select(service, filename);
        // Selecting starts an AudioCacheLoader; handling it here leaves the started-service queue
        // empty for the test body.
        handleNext(AudioCacheLoader.class);
        return service;
    }

    private String select(AudioCacheService service, String filename) {
        // Recorded before selectCache, so tearDown clears the name even if the call throws.
        cacheFiles.add(filename);
        service.selectCache(filename);
        return filename;
    }

    private Intent download(String key) {
        // A DOWNLOAD request names its source in FROM_URI; tests add AUTOPLAY and other extras to
        // the returned intent.
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", key);
    }

    /** Hands the next service intent the app started to that IntentService, as Android would. */
    private Intent handleNext(Class<? extends IntentService> serviceClass) {
        // Takes the oldest start the app queued; Robolectric returns null when none is left, so
        // calling this on an empty queue fails on the next line.
        Intent intent = shadowOf(app).getNextStartedService();
        // Enforces order: the next queued intent must belong to the expected service, not just any
        // service.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // handleIntent runs onHandleIntent synchronously on the test thread, unlike a real
        // IntentService worker thread.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        return intent;
    }

    private Intent received(String action) {
        // Searches newest first; returns null when the action was never broadcast.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(P + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 rounds of 10 ms, about ten seconds, idling the main looper each round
        // so posted work and broadcasts reach the receiver. The condition is tested before the
        // first sleep.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadFetchesIntoCacheFolderAndRelaysItsProgress() throws Exception {
        AudioCacheService service = startCacheService().get();
        String first = url("track1.wav");
        String second = url("track2.wav");
        Intent play = new Intent("test.PLAY");
        // Two starts queue two FileDownloader intents in this order; only the first asks for
        // autoplay through a PendingIntent broadcast.
        service.onStartCommand(download(first).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, 0)), 0, 1);
        service.onStartCommand(download(second), 0, 2);

        // Only the first fetch is run here, so the notification and foreground state can be
        // checked while the second is still pending.
        Intent fetch = handleNext(FileDownloader.class);
        File file = new File(fetch.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(first, received("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        CacheItem item = service.getCacheItem(first);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The autoplay PendingIntent fires as an ordinary app broadcast, so it shows in the
        // shadow's list and not among the local broadcasts.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The other download still runs: the notification stays, showing the finished one's bytes.
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // Both progress max and progress equal the finished file's length, as the next assertions
        // check.
        assertEquals(file.length(), notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.length(), notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(file.length() > 0);
        assertFalse(shadowOf(service).isForegroundStopped());

        // Running the last queued fetch is what ends the foreground state.
        handleNext(FileDownloader.class);
        assertTrue(service.isDownloaded(second));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndDropsItsFile() throws Exception {
        // Replaces the default station with a slower one so cancellation lands mid-transfer.
        station.stop();
        station = new StationServer(0, 32, 8000); // sends track1.wav in two seconds
        station.start();
        AudioCacheService service = startCacheService().get();
        String key = url("track1.wav");
        service.onStartCommand(download(key), 0, 1);
        // The downloader works on its own thread, as on a device.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        await(() -> received("AudioCache.broadcast.DOWNLOADING") != null);

        // Cancelling queues a second downloader intent, which is fed to the same downloader
        // instance while the first is still running.
        service.cancelDownload(key);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The entry reads CANCELLED as soon as the main looper idles, before the running fetch has
        // noticed.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(key).state);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy(); // as Android does with a service that stopped itself

        // The running fetch ends at its next progress report and leaves no file.
        await(() -> broadcasts.stream().filter(b -> b.getAction().equals(FileDownloader.BROADCAST_CANCELLED)).count() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(key).state);
        // Neither the final path nor the partial path is left on disk.
        assertFalse(new File(service.getFilePath(key)).exists());
        assertFalse(new File(service.getPartialPath(key)).exists());
    }

    @Test
    public void refusedDownloadsLeaveNoForegroundBehind() throws Exception {
        AudioCacheService service = startCacheService().get();
        String first = url("track1.wav");
        service.onStartCommand(download(first), 0, 1);
        handleNext(FileDownloader.class);
        service.onStartCommand(download(first), 0, 2); // already in cache
        // An empty URL is refused with false.
        assertFalse(service.enqueueDownload("", false, false, null));
        service.onStartCommand(download(url("track2.wav")), 0, 3);
        handleNext(FileDownloader.class);
        // Neither the duplicate nor the empty request left the service in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelOfAQueuedDownloadIsNotTakenForADownload() throws Exception {
        AudioCacheService service = startCacheService().get();
        String key = url("track1.wav");
        service.onStartCommand(download(key), 0, 1);
        // The cancel arrives before the downloader has run, so both queued intents are handled
        // afterwards.
        service.cancelDownload(key);
        handleNext(FileDownloader.class);
        handleNext(FileDownloader.class);
        // The cancelled fetch must not be reported as a failure.
        assertNull(received("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService service = startCacheService().get();
        // Started and stopped at once to obtain a port with nothing listening on it.
        StationServer down = new StationServer(0);
        down.start();
        String offline = "http://127.0.0.1:" + down.getPort() + "/files/track1.wav";
        down.stop();
        String page = "http://127.0.0.1:" + station.getPort() + "/7.html"; // text/html is refused
        for (String key : new String[] {url("missing.wav"), offline, page}) {
            // Cleared so the ERROR check below sees only this key's broadcasts.
            broadcasts.clear();
            service.onStartCommand(download(key), 0, 1);
            handleNext(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(key).state);
            assertFalse(service.isDownloaded(key));
            assertNotNull(received("AudioCache.broadcast.ERROR"));
        }
        // After the loop, the newest error, for the HTML page, carries a non-empty FILE extra.
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").length() > 0);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String key = url("track1.wav");
        AudioCacheService service = startCacheService().get();
        service.onStartCommand(download(key), 0, 1);
        handleNext(FileDownloader.class);
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", key), 0, 2);
        // The delete completes away from the test thread, so the test waits for its broadcast.
        await(() -> received("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(key));
        // The entry stays in the map in READY state instead of being removed.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(key).state);

        // A file that cannot be deleted (here a folder with a file in it) gives the error.
        String other = url("track2.wav");
        service.onStartCommand(download(other), 0, 3);
        handleNext(FileDownloader.class);
        File stuck = new File(service.getFilePath(other));
        // Replaces the cached file with a non-empty folder, which File.delete cannot remove.
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "inside").createNewFile());
        // True only means the request was accepted; the failure arrives later as an ERROR
        // broadcast.
        assertTrue(service.deleteCache(other));
        await(() -> received("AudioCache.broadcast.ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(other));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String key = url("track1.wav");
        ServiceController<AudioCacheService> firstRun = startCacheService();
        AudioCacheService first = firstRun.get();
        String filename = select(first, "roundtrip.dat");
        handleNext(AudioCacheLoader.class); // no file yet
        // These three fields are what the saved file must carry into the next service.
        first.setComplete(key, true);
        first.setState(key, CacheItem.CacheState.STOPPED);
        first.updateProgress(key, 1234);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        handleNext(AudioCacheSaver.class);
        assertEquals(filename, received("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // Removed first so tearDown does not destroy this controller a second time.
        services.remove(firstRun);
        firstRun.destroy();

        // A new process: nothing is in memory, the file is read back.
        AudioCacheService.registerCache(filename, null);
        AudioCacheService second = startCacheService().get();
        // LOAD_CACHE and the selection queue the loader that handleNext then runs.
        second.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", filename), 0, 1);
        second.selectCache(filename);
        handleNext(AudioCacheLoader.class);
        assertNotNull(received("AudioCache.broadcast.LOADED"));
        CacheItem item = second.getCacheItem(key);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertEquals(1234, item.progress);
    }

    @Test
    public void selectCacheSwitchesToAnotherFilesEntries() throws Exception {
        String key = url("track1.wav");
        String a = "a.dat";
        AudioCacheService service = startCacheService(a);
        service.setState(key, CacheItem.CacheState.QUEUED);

        select(service, "b.dat");
        // Switching away saves the current map to a.dat before the loader for b.dat runs.
        handleNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath(a).exists());
        handleNext(AudioCacheLoader.class);
        // b.dat has no file yet, so the key is absent there.
        assertFalse(service.hasEntry(key));

        select(service, a);
        // Reselecting a.dat shows the QUEUED entry without any loader intent being handled.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(key).state);
    }

    @Test
    public void firstSelectionKeepsADownloadStartedBeforeIt() throws Exception {
        String key = url("track1.wav");
        AudioCacheService service = startCacheService().get();
        service.onStartCommand(download(key), 0, 1);
        select(service, "first.dat");
        handleNext(FileDownloader.class);
        handleNext(AudioCacheLoader.class);
        assertTrue(service.isDownloaded(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileInOnce() throws Exception {
        String oldKey = url("track1.wav");
        String newKey = url("track2.wav");
        // The old file is written with the default capacity and no deletion callback.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setState(oldKey, CacheItem.CacheState.STOPPED);
        AudioCacheSaver.save(app, "Audio59714_cache.dat", old);
        AudioCacheService service = startCacheService("audio_cache.dat");
        service.setState(newKey, CacheItem.CacheState.QUEUED);

        // The merge queues a loader; once it runs, the old entry and the current entry sit side by
        // side.
        service.mergeAndDelete("Audio59714_cache.dat");
        handleNext(AudioCacheLoader.class);
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(oldKey).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(newKey).state);
        // The old file is deleted off the test thread, so the test polls for its removal.
        await(() -> !app.getFileStreamPath("Audio59714_cache.dat").exists());
        service.mergeAndDelete("Audio59714_cache.dat");
        // A second merge of the same name starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        // A missing file is remembered and not looked for again.
        service.mergeAndDelete("Audio59716_cache.dat");
        handleNext(AudioCacheLoader.class);
        service.mergeAndDelete("Audio59716_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String key = url("track1.wav");
        String first = "first.dat";
        AudioCacheService service = startCacheService(first);
        // The download starts while first.dat is selected, and the selection moves to second.dat
        // before the fetch runs.
        service.onStartCommand(download(key), 0, 1);
        select(service, "second.dat");
        Intent fetch = handleNext(FileDownloader.class);
        // The finished fetch does not add the key to second.dat's map.
        assertFalse(service.hasEntry(key));
        handleNext(AudioCacheSaver.class);
        handleNext(AudioCacheLoader.class);
        // The updater writes the result into first.dat, which is read straight from disk below.
        handleNext(AudioCacheUpdater.class);
        assertEquals(key, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap saved = AudioCacheLoader.load(app, first);
        assertTrue(saved.isDownloaded(key));
        assertEquals(fetch.getStringExtra(P + "extra.TO_PATH"), saved.getFilePath(key));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "a.wav");
        assertTrue(file.createNewFile());
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records key, path and success for each dropped entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setFilePath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", CacheItem.CacheState.QUEUED);
        // Touching a makes b the least recently used entry.
        map.getItem("a");
        // Adding c evicts b, which had no file, so the callback is not called.
        map.setState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("b"));
        assertTrue(deleted.isEmpty());
        // Adding d evicts a; its file is deleted and the callback reports true.
        map.setState("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("a"));
        assertEquals(List.of("a " + file.getPath() + " true"), deleted);
        assertFalse(file.exists());
    }
}
