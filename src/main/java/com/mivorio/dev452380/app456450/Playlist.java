/*
 * Holds a fixed list of audio items together with the changeable position, shuffle and repeat
 * settings that decide what plays next, and the tasks that create or persist such lists.
 * PlaylistExpander turns a screen's parallel resource arrays into items, and build() turns those
 * into a Playlist. PlaylistLoader writes a Playlist as JSON and reads it back through fromJson.
 * Both tasks share PlaylistTask's state machine, which lets another thread cancel them between
 * items or buffers.
 */
package com.mivorio.dev452380.app456450;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, shuffle order and modes. A screen and the
 * audio service share one instance once the service has adopted it, and both change it on the
 * main thread. The item order never changes: shuffling only changes the order in which
 * previous() and advance() step through the items.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the user's next; AUTOMATIC is the step after a track has finished playing. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One generator serves all lists; shuffle() draws every new order from it.
     */
    private static final Random random = new Random();

    /** The owning screen's class name; it identifies the list between screen and service. */
    public String playlistId;
    /** The storage path, such as "Audio59714/playlist_0"; asset items are opened under it. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Playlist details that the managers carry from a list into its expansion. */
    public String title, description, author, artist, album, artworkUrl, genre, category, link,
            rootPath, extension, parentId, sourceType, urlPrefix, titleFormat, urlSuffix, extra;
    /**
     * Copied by build() but not saved, so a list loaded from a file has 0 here.
     */
    public int position;

    private final List<AudioItem> items;
    /** The shuffle order: order[n] is the index of the n-th item to play when shuffling. */
    private int[] order;
    /**
     * Always an item index, never a place in the shuffle order, so switching shuffle mode keeps
     * the same track current.
     */
    private int currentIndex = -1;

    private Playlist(String playlistId, String folder, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.items = Collections.unmodifiableList(items);
        // Every new list gets its own shuffle order, sized to its items, before any step() reads
        // it.
        shuffle();
    }

    /**
     * True when the resource arrays hold tracks, which then go through the playlist manager
     * (loaded from the saved file, else expanded). Otherwise the list is built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        return res.getStringArray(typesArrayId).length > 0 && res.getStringArray(filesArrayId).length > 0;
    }

    /** The shared list is only touched on the main thread; merging it anywhere else is a fault. */
    public static void checkState() {
        // Compares the calling thread's looper with the main one. A worker thread without a looper
        // gets null here and also throws.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are merged on the main thread only");
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose uri is null. When uris repeat, the
            // first one wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked against the size. An out-of-range value acts like -1 in step(), which then
        // starts at place 0.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new shuffle order; the items keep their places. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            // Inside-out Fisher–Yates: slot i copies a random earlier slot, and that slot gets i,
            // so order stays a permutation of the item indexes. With three items and draws j=0, 0,
            // 1, the array goes [0], then [1,0], then [1,2,0].
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
    }

    /**
     * Steps to the next track in play order. A finished track (AUTOMATIC) is played again under
     * ONE_TRACK. At the end of the order the list wraps around unless repeat is OFF.
     *
     * @return false when there is no next track, the current index then stays as it was
     */
    public boolean advance(AdvanceType type) {
        // A MANUAL next ignores ONE_TRACK and moves on. Only a track that ended by itself is
        // repeated, and only when one is current.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Steps back in play order, wrapping around at the start unless repeat is OFF. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int n = items.size();
        // An empty list never has a next or previous track, whatever the repeat mode.
        if (n == 0) {
            return false;
        }
        // Without a current track, both directions land on place 0, the first track in play order.
        int next = 0;
        if (isValidIndex(currentIndex)) {
            int place = currentIndex;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                place = 0;
                // Finds where the current item sits in the shuffle order. With order [1,2,0] and
                // current item 2, the place is 1.
                while (order[place] != currentIndex) {
                    place++;
                }
            }
            next = place + direction;
        }
        if (next < 0 || next >= n) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps around. From the last place, next is n and becomes 0; for three items,
            // previous from place 0 gives -1, and (-1 + 3) % 3 = 2.
            next = (next + n) % n;
        }
        // Maps the place back to an item index. With order [1,2,0], place 2 gives item order[2] =
        // 0.
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[next] : next;
        return true;
    }

    /** True when both lists step through one shuffle order, so it must be shuffled only once. */
    public boolean sharesOrderWith(Playlist other) {
        // Compares the arrays by reference, so two lists whose orders merely hold the same numbers
        // do not match.
        return other != null && other.order == order;
    }

    /** The same playlist: the same screen's list, even when it was loaded again. */
    public boolean isSamePlaylist(Playlist other) {
        // With a null playlistId, only the identical instance counts as the same playlist.
        return other == this || (other != null && playlistId != null && playlistId.equals(other.playlistId));
    }

    /** The very same list instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * The playlist detail strings, position and playerState are not written, so a loaded list has
     * them unset.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonOrder = new JSONArray();
        JSONArray jsonItems = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            AudioItem item = items.get(i);
            // order[i] is saved by place, and fromJson writes it back into the same places, so a
            // reloaded list keeps the saved shuffle order.
            jsonOrder.put(order[i]);
            // Only these item fields are written. JSONObject.put drops a key whose value is null,
            // and fromJson's optString fallbacks turn that back into null.
            jsonItems.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("playerType", item.playerType.name()));
        }
        return json.put("order", jsonOrder).put("items", jsonItems);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray jsonItems = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject o = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                    o.getString("uri"), PlayerType.valueOf(o.getString("playerType")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
        // The constructor shuffles first; the saved order then overwrites that fresh order place
        // by place.
        Playlist playlist = new Playlist(json.optString("playlistId", null), json.optString("folder", null), items);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray jsonOrder = json.getJSONArray("order");
        // Runs over the item count, so the saved order needs at least that many entries or getInt
        // throws JSONException.
        for (int i = 0; i < playlist.order.length; i++) {
            playlist.order[i] = jsonOrder.getInt(i);
        }
        return playlist;
    }

    /**
     * An expansion, load or save: PENDING, then RUNNING, then how it ended. Another thread may set
     * the state to CANCELLED at any time; a cancel that comes in while it runs is kept.
     */
    abstract static class PlaylistTask {
        /**
         * Volatile, so a CANCELLED written by another thread is seen by the running loop at its
         * next check.
         */
        public volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /** False when it has run or was cancelled before it began. */
        boolean start() {
            if (state != PlaylistLoader.State.PENDING) {
                return false;
            }
            state = PlaylistLoader.State.RUNNING;
            return true;
        }

        void finish(PlaylistLoader.State end) {
            // Only a RUNNING task takes its end state. A cancelled one keeps CANCELLED and is not
            // reported as FINISHED or FAILED.
            if (state == PlaylistLoader.State.RUNNING) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }
    }

    /**
     * Builds a list from the four parallel arrays of a screen: file names or URLs, titles,
     * descriptions and track types (PlayerType names). Screens use it at once; the playlist
     * managers run it on their worker thread, where it can be cancelled.
     */
    public static class PlaylistExpander extends PlaylistTask {
        public String playlistId;
        public String storagePath;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public String title, description, author, artist, album, artworkUrl, genre, category, link,
                rootPath, extension, parentId, sourceType, urlPrefix, titleFormat, urlSuffix, extra;
        public int position;

        /**
         * Collects items from expand(). build() copies them, so later changes here do not reach a
         * list already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Ignores the context and leaves playlistId and storagePath null until the caller sets
         * them.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String storagePath) {
            this.playlistId = playlistId;
            this.storagePath = storagePath;
        }

        public PlaylistExpander fromResources(Context context, int filesArrayId, int titlesArrayId,
                                              int descriptionsArrayId, int typesArrayId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesArrayId), res.getStringArray(titlesArrayId),
                    res.getStringArray(descriptionsArrayId), res.getStringArray(typesArrayId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            start();
            // Stops early when cancelled and keeps the items added so far. Titles, descriptions
            // and types must be at least as long as files, and every type must name a PlayerType
            // constant.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], PlayerType.valueOf(types[i])));
            }
            finish(PlaylistLoader.State.FINISHED);
            return this;
        }

        public Playlist build() {
            // Each build gets a fresh copy of the items and, through the constructor, its own new
            // shuffle order.
            Playlist p = new Playlist(playlistId, storagePath, new ArrayList<>(items));
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.currentIndex = currentIndex;
            p.title = title; p.description = description; p.author = author; p.artist = artist;
            p.album = album; p.artworkUrl = artworkUrl; p.genre = genre; p.category = category;
            p.link = link; p.rootPath = rootPath; p.extension = extension; p.parentId = parentId;
            p.sourceType = sourceType; p.urlPrefix = urlPrefix; p.titleFormat = titleFormat;
            p.urlSuffix = urlSuffix; p.extra = extra; p.position = position;
            return p;
        }

        /** May be called from another thread; a running expand() stops at the next item. */
        public void cancel() {
            // Overwrites any state, even FINISHED, so isCancelled() can turn true after a
            // completed expansion.
            state = PlaylistLoader.State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, or loads one back in two steps:
     * load() reads the file and its timestamp, createPlaylist() makes the list, so a caller can
     * drop a stale file unparsed. Setting state to CANCELLED from another thread cancels a load.
     */
    public static class PlaylistLoader extends PlaylistTask {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** When the file was last written, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Null for a loader made to read; save() needs a playlist.
         */
        private final Playlist playlist;
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** @throws java.io.FileNotFoundException when there is no such file */
        public void load(Context context, String filename) throws IOException {
            // A task that has already run, or was cancelled before it started, leaves text and
            // timestamp as they were.
            if (!start()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops between buffers once cancelled; the bytes read so far still become the
                // text.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
                timestamp = file.lastModified();
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
            finish(State.FINISHED);
        }

        public Playlist createPlaylist(Context context) throws IOException {
            try {
                return fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed JSON and unknown enum names both become an IOException with the cause
                // attached.
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            // MODE_PRIVATE replaces any earlier file of that name with the new JSON.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            }
            finish(State.FINISHED);
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
