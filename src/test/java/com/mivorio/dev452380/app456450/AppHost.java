/*
 * Sets up a Robolectric world for the screens' tests: the constructor gives every track a 3000 ms
 * length and creates AudioService and AudioCacheService, then registers their binders so a
 * screen's bindService reaches those same instances. launch records the screen it opens, and the
 * helpers act on that screen and mostly end in settle. settle feeds pending startService intents
 * through deliver and then idles the main looper. A test must end with close, which destroys the
 * screen and both services and resets DataSource.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import station.StationServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host for the app's tests and its start: opens a screen through its launcher entry,
 * binds the services the screen binds to their real instances, runs the services it starts (an
 * IntentService's work at once, on the main thread) and lets the device's decoder
 * (ShadowMediaPlayer) play every track for three seconds. The screens' tests drive the screen it
 * launched last through the helpers below, as a user does, and end with close.
 */
final class AppHost {
    /** The action the screens bind the audio service with; the cache service is bound with no action. */
    private static final String BIND_ACTION = "com.mivorio.dev452380.app456450.audio.action.START";
    /**
     * The application that every helper's intents, permissions and shadows attach to.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so service() creates each service at most once per host; the
     * registered binders and the starts that deliver hands on all reach these instances.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Passed to onStartCommand as the start id; it is incremented before use, so the first
     * delivered start gets 1.
     */
    private int startId;
    /** The screen last launched; the helpers below act on it (after a recreate, on its new instance). */
    private ActivityController<? extends Activity> controller;

    AppHost() {
        // Every data source reports a 3000 ms duration with no preparation delay, which is why a
        // screen shows "0:03" as a track's total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The audio service is created before its binder is registered, so the screen's bind and
        // later service() calls share one instance.
        Service audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        // The cache binder is registered for this exact intent, which has no action; deliver skips
        // that same action-less cache intent when Robolectric lists it as a start.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Starts the stand-in station on the port the playlists name. Another test run on this machine
     * may hold the port for a while: the start waits for it.
     */
    static StationServer startStation() throws IOException, InterruptedException {
        // Retries every 500 ms; once tries reaches 600, about five minutes of waiting, the
        // BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                StationServer station = new StationServer(StationServer.DEFAULT_PORT);
                station.start();
                return station;
            } catch (BindException busy) {
                if (tries == 600) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A web server on the station's port, not started yet; like startStation, it waits for the port. */
    static HttpServer serverOnStationPort() throws IOException, InterruptedException {
        // Unlike startStation this loop has no limit, and it keeps retrying for as long as the
        // port stays bound; backlog 0 leaves the system default.
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(StationServer.DEFAULT_PORT), 0);
            } catch (BindException busy) {
                Thread.sleep(500);
            }
        }
    }

    /** The one running instance of a bound or started service. */
    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Builds and creates the service only on first request; the unchecked cast holds because
        // each instance is stored under its own class.
        return (S) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /** Starts the screen that the launcher lists under this class name, and shows it. */
    <A extends Activity> ActivityController<A> launch(Class<A> screen) {
        // Only this package's MAIN/LAUNCHER activities are queried, so a screen with no launcher
        // entry is rejected even if it exists.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
                // setup() runs create, start, postCreate, resume and visible; the controller is
                // stored before settle so that the helpers act on this screen.
                ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
                this.controller = controller;
                settle();
                return controller;
            }
        }
        throw new IllegalArgumentException(screen.getName() + " has no launcher entry");
    }

    /** Delivers every service start that is waiting, then runs what the main thread has queued. */
    void settle() {
        Intent intent;
        // Loops until the queue is empty, so starts that a delivered service issues itself are
        // handled too, before the looper runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        // Runs only the tasks already due; delayed tasks wait for idle(millis) or an idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds (background work such as downloads and lookups take real time). */
    void waitFor(BooleanSupplier condition) {
        // Ten-second wall-clock limit; the condition is checked before every settle, so a
        // condition that already holds returns without settling.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            try {
                // The short real sleep gives background threads time to post their results to the
                // main looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The audio service, the one instance the screens bind. */
    AudioService audio() {
        return service(AudioService.class);
    }

    /** What the audio service does, and with which track: "Playing Bundled tone 2". */
    String playing() {
        // getCurrentItem is dereferenced, so this needs the service to have a current item.
        return audio().getPlaybackState() + " " + audio().getCurrentItem().title;
    }

    /** The screen last launched (its new instance after a recreate). */
    private Activity screen() {
        return controller.get();
    }

    /** Recreates the screen last launched, as turning the device does, settles, and returns its new instance. */
    @SuppressWarnings("unchecked")
    <A extends Activity> A rotate() {
        // recreate keeps the controller but replaces its activity, which is why screen() reads
        // controller.get() each time rather than keeping an instance.
        controller.recreate();
        settle();
        return (A) controller.get();
    }

    /** The screen's list. */
    RecyclerView rows() {
        return screen().findViewById(R.id.recycler);
    }

    /** Scrolls the list until this row shows, settles, and returns the row's view. */
    View row(int position) {
        rows().scrollToPosition(position);
        // Scrolling only requests a layout; settle lets it run so the holder exists, otherwise
        // findViewHolderForAdapterPosition gives null and itemView throws.
        settle();
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls the list so that this row stands at its top (as far as the list goes), runs what the main
     * thread has queued, and returns the row's view.
     */
    View rowAtTop(int position) {
        ((LinearLayoutManager) rows().getLayoutManager()).scrollToPositionWithOffset(position, 0);
        // Idles the looper without delivering service starts, unlike settle.
        shadowOf(Looper.getMainLooper()).idle();
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a TextView in this row of the list (found as row does). */
    String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** The text of a TextView on the screen. */
    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /** Taps a view and settles. */
    void tap(View view) {
        // performClick runs the click listener at once; settle then delivers any service start it
        // made and the UI updates posted back.
        view.performClick();
        settle();
    }

    /** Taps the screen's view with this id and settles. */
    void tap(int id) {
        tap(screen().findViewById(id));
    }

    /** Lets this much time pass on the main thread (the player's clock moves with it), then settles. */
    void idle(long millis) {
        // idleFor moves the shadow clock forward and runs the tasks that fall due, such as the end
        // of a 3000 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Drags the seek bar to this position (in milliseconds), as the user does, and settles. */
    void seekTo(int position) {
        SeekBar seekBar = screen().findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, so the screen treats it as a drag; no
        // start- or stop-tracking callback is sent.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        settle();
    }

    /** The screen's options menu (the one in its action bar). */
    Menu menu() {
        return shadowOf(screen()).getOptionsMenu();
    }

    /** The options menu as the screen prepares it for showing (its check marks set). */
    Menu checkedMenu() {
        Menu options = menu();
        // The menu is returned after onPrepareOptionsMenu, so its check marks match the screen's
        // current modes.
        screen().onPrepareOptionsMenu(options);
        return options;
    }

    /** Chooses an item of the options menu, as a tap on it does, and settles. */
    void choose(int menuItemId) {
        menu().performIdentifierAction(menuItemId, 0);
        settle();
    }

    /** Hands the screen Robolectric's click on an options menu item (a stand-in, not the menu's own), and settles. */
    void clickMenuItem(int id) {
        shadowOf(screen()).clickMenuItem(id);
        settle();
    }

    /** Long-presses this row of the list (found as row does) and picks its context menu's item with this title. */
    void chooseFromRowMenu(int position, String title) {
        // The long-press must be handled, and the menu it shows is read from the latest dialog's
        // ListView and matched by item text; no settle follows, so the caller settles when the
        // choice starts work.
        assertTrue(row(position).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(title)) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(title + " is not in the context menu");
    }

    /** The same, by the title's string resource. */
    void chooseFromRowMenu(int position, int titleId) {
        chooseFromRowMenu(position, screen().getString(titleId));
    }

    /** Chooses from a row's context menu as chooseFromRowMenu does, then settles. */
    void choose(int position, String title) {
        chooseFromRowMenu(position, title);
        settle();
    }

    /**
     * Builds this row's context menu as a long-press does, without showing it, and hands the screen the
     * item with this title (onContextItemSelected).
     */
    void selectRowMenuItem(int position, int titleId) {
        // createContextMenu lets the row and its registered listener fill the builder; the
        // matching item then goes straight to onContextItemSelected, with no dialog shown and no
        // settle.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen());
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen().getString(titleId))) {
                screen().onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no item " + screen().getString(titleId));
    }

    /** Whether the latest dialog is the track info dialog (an AppCompat alert with the track's title), showing. */
    boolean showsInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The AppCompat check excludes the framework ProgressDialog shown during a lookup, and
        // title_text tells the info dialog apart from the screen's other alerts.
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    /** Waits for the track info dialog and returns it. */
    Dialog infoDialog() {
        // Polls because a lookup may still be running in the background; an info dialog that is
        // already showing returns at once.
        waitFor(this::showsInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a TextView in a dialog. */
    String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text a dialog shows in this view; null while the view is hidden. */
    String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any state other than VISIBLE, INVISIBLE or GONE, counts as hidden and gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps OK in this dialog (a question of the screen's or the info dialog) and settles. */
    void ok(Dialog dialog) {
        // tap settles afterwards, so the dismissal and whatever the OK handler starts are
        // processed.
        tap(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Answers OK to the screen's question, after checking that it asks this. */
    void confirm(int messageId) {
        Dialog question = ShadowDialog.getLatestDialog();
        // The message is checked before answering, so the test fails if a different question is
        // showing.
        assertEquals(screen().getString(messageId), dialogText(question, android.R.id.message));
        ok(question);
    }

    /** The text of the share the screen started last. */
    String sharedText() {
        // getNextStartedActivity consumes the intent, so each call sees the following start.
        Intent send = shadowOf(screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Comes back from the write-settings page that the screen opened, with this result, the change allowed there. */
    void answerWriteSettings(int resultCode) {
        ShadowActivity.IntentForResult page = shadowOf(screen()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The permission is switched to allowed before the result is delivered, so it already
        // holds when the screen handles the result.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen()).receiveResult(page.intent, resultCode, null);
    }

    /** Grants the screen's last runtime request (for storage alone), handing the screen the answer directly. */
    void grantStoragePermission() {
        Activity screen = screen();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission is granted in the shadow before the callback, and no settle follows, so
        // the caller settles.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Answers the storage request on the system's permission page (an activity result), and settles. */
    void answerStoragePermission(int result) {
        Intent request = shadowOf(screen()).getNextStartedActivityForResult().intent;
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(storage);
        }
        // Replies as the permission page does, with the names and results extras; a denied result
        // leaves the permission ungranted but still comes back as RESULT_OK.
        shadowOf(screen()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        settle();
    }

    /** Checks that the sound of this type (a RingtoneManager type) is a copy of this bundled asset. */
    void assertSound(int type, String asset) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream original = app.getAssets().open(asset);
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // Both streams are read whole into memory and compared byte for byte.
            assertArrayEquals(original.readAllBytes(), copy.readAllBytes());
        }
    }

    /**
     * Ends a screen's test: destroys the screen last launched and both services (their receivers stay
     * registered with LocalBroadcastManager across tests otherwise), stops the station if the test
     * started one and resets the decoder's data sources (DataSource).
     */
    void close(StationServer station) {
        if (controller != null) {
            // Runs pause, stop and destroy in the order Android uses, so the screen's teardown
            // callbacks run as on a device.
            controller.pause().stop().destroy();
        }
        // Every test builds a new host with new service instances, so the old ones are destroyed
        // here.
        service(AudioService.class).onDestroy();
        service(AudioCacheService.class).onDestroy();
        if (station != null) {
            station.stop();
        }
        // Clears the data sources the shadow player has recorded, so none carry over into the next
        // test.
        DataSource.reset();
    }

    private void deliver(Intent intent) {
        try {
            // The component's class name decides how the intent is delivered; an intent with no
            // component would fail here.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Robolectric lists bind intents beside started ones; Android starts nothing for a bind.
            if (BIND_ACTION.equals(intent.getAction()) || (type == AudioCacheService.class && intent.getAction() == null)) {
                return;
            }
            // An IntentService is built fresh for each intent, and its protected onHandleIntent is
            // called by reflection on this thread, so the work is done before settle moves on.
            if (IntentService.class.isAssignableFrom(type)) {
                IntentService worker = (IntentService) Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(worker, intent);
                worker.onDestroy();
            } else {
                // Any other service receives onStartCommand on its shared instance, with flags 0
                // and the next start id.
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            // A failed reflective call becomes an assertion error, so the test fails at the start
            // that could not be delivered.
            throw new AssertionError(e);
        }
    }
}
