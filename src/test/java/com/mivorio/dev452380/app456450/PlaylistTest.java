/*
 * Tests of Playlist navigation. They cover step-by-step moves under each repeat mode, shuffled
 * order visited forwards and retraced backwards, and the three ways two playlists can be compared.
 * Playlists are built from generated FILE tracks through PlaylistExpander.
 */
package com.mivorio.dev452380.app456450;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds n remote FILE tracks named track0..track(n-1), with each title also used as the
     * description. Only the id differs between calls.
     */
    private static Playlist list(String id, int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost:8652/files/track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = "FILE";
        }
        // Every playlist built here shares the same folder, so comparisons turn only on the id and
        // on the instance.
        return new Playlist.PlaylistExpander(id, "Audio59714/playlist_0").expand(files, titles, titles, types).build();
    }

    @Test
    public void sequentialStepsFollowRepeatMode() {
        Playlist p = list("A", 3);
        // A new playlist starts before its first track, so the first manual advance succeeds and
        // lands on 0.
        assertTrue(p.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Two more steps reach 2, the last of three tracks.
        p.advance(Playlist.AdvanceType.MANUAL);
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        // Repeat OFF stops at either end.
        assertFalse(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At the first track, previous returns false and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to 2, and an automatic advance from 2 wraps back
        // to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK replays a finished track; the user's next still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The automatic advance returns true but stays on 0. A manual advance still moves to 1.
        assertTrue(p.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        p.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // Index 3 is past the last of three tracks, so getItem gives null.
        assertNull(p.getItem(3));
    }

    @Test
    public void shuffledStepsVisitEveryTrackOnceAndRetraceBackwards() {
        Playlist p = list("A", 6);
        // The mode is set before shuffle() builds the order, and the advances then follow that
        // order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> played = new ArrayList<>();
        // With repeat OFF, the loop ends after the last shuffled track. The two asserts below show
        // each of the six tracks visited exactly once.
        while (p.advance(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(6, new HashSet<>(played).size());
        assertEquals(6, played.size());
        // Five previous steps from the last visited track retrace the shuffled order: played[4]
        // down to played[0].
        for (int i = 4; i >= 0; i--) {
            p.previous();
            assertEquals(played.get(i).intValue(), p.getCurrentIndex());
        }
        p.setCurrentIndex(played.get(5));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last track of the shuffled order, ALL_TRACKS wraps to the first track of the
        // same order, not to index 0.
        p.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(played.get(0).intValue(), p.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdButEqualIsTheSameInstance() {
        Playlist p = list("A", 2);
        Playlist reloaded = list("A", 2);
        assertTrue(p.isSamePlaylist(reloaded));
        assertFalse(p.isSamePlaylist(list("B", 2)));
        assertFalse(p.isSamePlaylist(null));
        // Two separately built playlists with id "A" count as the same playlist but are neither
        // equal nor sharing an order; a playlist is equal to itself.
        assertFalse(p.isEqualTo(reloaded));
        assertTrue(p.isEqualTo(p));
        assertFalse(p.sharesOrderWith(reloaded));
    }
}
