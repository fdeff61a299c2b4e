/*
 * Robolectric test that puts a PlaylistAdapter into a RecyclerView inside a real activity and
 * gives it a two-track playlist. It checks what each row shows, which row is marked current, and
 * that a tap and a long press reach the activity's listener methods with the row's position.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** Implements the adapter's listeners the way the playlist screens do. */
    public static class ListScreen extends Activity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * -1 means no callback yet; a position is always 0 or more.
         */
        int clicked = -1;
        int menuPosition = -1;

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            menuPosition = position;
            // The long-pressed position is used as the menu item id, so the item can tell which
            // row it came from.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
    }

    @Test
    public void rowsShowThePlaylistAndCallBackOnTapAndLongPress() {
        ListScreen screen = Robolectric.buildActivity(ListScreen.class).setup().get();
        RecyclerView recycler = new RecyclerView(screen);
        recycler.setLayoutManager(new LinearLayoutManager(screen));
        screen.setContentView(recycler);
        // The same activity serves as the context, the click listener and the context-menu
        // listener.
        PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, null, R.layout.audio_list_row_audio59714);
        recycler.setAdapter(adapter);
        // No playlist has been set yet, so the adapter shows no rows.
        assertEquals(0, adapter.getItemCount());

        // Parallel arrays give file, title, description and type for each track. Track 0 has an
        // empty title, and its row is expected to show the file name "tone1.wav" instead.
        Playlist playlist = new Playlist.PlaylistExpander("Audio59714", "Audio59714/playlist_0").expand(
                new String[] {"tone1.wav", "http://localhost:8652/files/track1.wav"},
                new String[] {"", "Station file 1"},
                new String[] {"A bundled tone", "A tone file on the station"},
                new String[] {"ASSET", "FILE"}).build();
        // With index 1 current, only the second row's row_current view should be visible.
        playlist.setCurrentIndex(1);
        adapter.setPlaylist(playlist);
        // Running the pending main-looper work lets the RecyclerView lay out its children before
        // getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        // An index past the last track (2 of 2) gives null rather than throwing.
        assertNull(adapter.getItem(2));

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("tone1.wav", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A bundled tone", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals("Station file 1", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_current).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_current).getVisibility());

        // A tap on the second row reports position 1; the long press on the first row then reports
        // 0.
        second.performClick();
        assertEquals(1, screen.clicked);
        first.performLongClick();
        assertEquals(0, screen.menuPosition);
    }
}
