/*
 * Drives Audio396141_PlaylistManager through a ServiceHost and checks two things: the local
 * broadcasts it sends back, and the playlist it keeps in static state. Each test starts with
 * nothing loaded, sets a playlist where it needs one, sends save, load, expand or cancel intents,
 * and reads the status extra of the resulting broadcast. Two tests put a named pipe where the
 * playlist file goes. This keeps a load or save blocked while the test checks the isLoading,
 * isSaving and isExpanding flags. The test then lets the pipe finish and runs the host to
 * completion.
 */
package com.evritor.remixsoda;

import static com.evritor.remixsoda.Audio396141_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own broadcast list and a
     * freshly reset LocalBroadcastManager.
     */
    private final ServiceHost host = new ServiceHost();

    @Before
    public void nothingLoaded() {
        // The loaded playlist is static and outlives a test, so it is cleared first; the expand
        // and save error cases depend on nothing being loaded.
        setLoadedPlaylist(null);
    }

    private Intent intent(String action, String fileName) {
        // The explicit component lets ServiceHost find the service class by name; a null file
        // name, as in the cancel test, still puts the extra.
        return new Intent(action, null, host.app, Audio396141_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, fileName);
    }

    private static Playlist playlist() {
        return new Playlist.PlaylistExpander("id1", "Mix")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
                        new String[] {"audio"})
                .build();
    }

    private String status(String action) {
        // Reads only the first broadcast with that action, so a test clears the list before
        // expecting a second one with the same action.
        return host.broadcasts(action).get(0).getStringExtra(EXTRA_STATUS);
    }

    /** A named pipe in the app's files: whoever opens it waits for the other end. */
    private File pipe(String name) throws Exception {
        final File file = new File(host.app.getFilesDir(), name);
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        return file;
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylist() throws Exception {
        setLoadedPlaylist(playlist());
        // The saved broadcast carries back the name it was given in EXTRA_FILENAME.
        host.start(intent(ACTION_SAVE, "mix"));
        assertEquals("mix", host.broadcasts(BROADCAST_PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));

        // Clearing first proves that the checks below see a playlist read from the file, not the
        // one still held in memory.
        setLoadedPlaylist(null);
        host.start(createLoadIntent(host.app, "mix"));
        assertEquals("id1", host.broadcasts(BROADCAST_PLAYLIST_LOADED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        final Playlist loaded = getLoadedPlaylist();
        assertEquals("Mix", loaded.name);
        assertArrayEquals(new String[] {"a.mp3"}, loaded.files);
        assertArrayEquals(new String[] {"A"}, loaded.titles);
        assertArrayEquals(new String[] {"first"}, loaded.descriptions);
        assertArrayEquals(new String[] {"audio"}, loaded.trackTypes);
        // The load also hands the very same object to AudioService.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        setLoadedPlaylist(playlist());
        host.start(intent(ACTION_SAVE, "old"));
        // Five milliseconds between save and load make the file older than the one-millisecond
        // limit, so the load reports STALE instead of loading.
        Thread.sleep(5);
        host.start(intent(ACTION_LOAD, "old").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", status(BROADCAST_PLAYLIST_NOT_LOADED));

        // Cleared so that status reads NOT_FOUND rather than the earlier STALE; the empty-name
        // case goes to BROADCAST_ERROR, a different action, so it needs no clear.
        host.broadcasts.clear();
        host.start(intent(ACTION_LOAD, "missing"));
        assertEquals("NOT_FOUND", status(BROADCAST_PLAYLIST_NOT_LOADED));

        host.start(intent(ACTION_LOAD, ""));
        assertEquals("ERROR_LOADING", status(BROADCAST_ERROR));
    }

    @Test
    public void expandAppendsTheArraysAndSaves() throws Exception {
        final Playlist before = playlist();
        setLoadedPlaylist(before);
        // Platform string arrays supply the track data: files and descriptions come from one
        // array, titles and track types from the other.
        host.start(intent(ACTION_EXPAND, "expanded")
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.postalAddressTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("id1", host.broadcasts(BROADCAST_PLAYLIST_EXPANDED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(1, host.broadcasts(BROADCAST_PLAYLIST_SAVED).size());
        final String[] emailTypes = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        final Playlist expanded = getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // One track before plus four entries of emailAddressTypes gives five, so files[4] is that
        // array's index 3.
        assertEquals(5, expanded.files.length);
        assertEquals("a.mp3", expanded.files[0]);
        assertEquals(emailTypes[3], expanded.files[4]);
        assertEquals(5, expanded.trackTypes.length);
        // The original keeps its single track, so expanding builds a new Playlist rather than
        // changing the old one.
        assertEquals(1, before.files.length);

        // Loading the saved name back shows that the expanded playlist, not the original, was
        // written.
        host.start(createLoadIntent(host.app, "expanded"));
        assertEquals(5, getLoadedPlaylist().titles.length);
    }

    @Test
    public void expandAndSaveNeedALoadedPlaylistAndAName() throws Exception {
        // With nothing loaded, expand fails with ERROR_EXPANDING, and save below fails the same
        // way with ERROR_SAVING.
        host.start(intent(ACTION_EXPAND, "x"));
        assertEquals("ERROR_EXPANDING", status(BROADCAST_ERROR));

        host.broadcasts.clear();
        host.start(intent(ACTION_SAVE, "x"));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));

        host.broadcasts.clear();
        setLoadedPlaylist(playlist());
        // A loaded playlist with an empty name still fails, and no saved broadcast goes out
        // alongside the error.
        host.start(intent(ACTION_SAVE, ""));
        assertEquals("ERROR_SAVING", status(BROADCAST_ERROR));
        assertTrue(host.broadcasts(BROADCAST_PLAYLIST_SAVED).isEmpty());
    }

    @Test
    public void cancelDuringALoadGivesCancelledLoading() throws Exception {
        final File file = pipe("inflight");
        // send runs neither loopers nor background work, so the load and the cancel are both
        // queued before the pipe lets the load read anything.
        host.send(createLoadIntent(host.app, "inflight"));
        host.send(intent(ACTION_CANCEL, null));
        try (OutputStream out = new FileOutputStream(file)) {
            // Open at both ends: the load is in flight.
            assertTrue(isLoading(host.app));
        }
        // Closing the writer without data ends the read; running the host then yields
        // CANCELLED_LOADING and no loaded broadcast.
        host.run();
        assertEquals("CANCELLED_LOADING", status(BROADCAST_ERROR));
        assertTrue(host.broadcasts(BROADCAST_PLAYLIST_LOADED).isEmpty());
        assertFalse(isLoading(host.app));
    }

    @Test
    public void statusFollowsASaveInFlight() throws Exception {
        // More than a pipe holds, so the save waits for the reader.
        final String[] titles = {"t".repeat(40000), "t".repeat(40000)};
        setLoadedPlaylist(new Playlist.PlaylistExpander("id1", "Mix")
                .addTracks(new String[] {"a", "b"}, titles, titles, titles).build());
        final File file = pipe("saving");
        host.send(intent(ACTION_SAVE, "saving"));
        try (InputStream in = new FileInputStream(file)) {
            assertTrue(isSaving(host.app));
            assertFalse(isLoading(host.app));
            assertFalse(isExpanding(host.app));
            // Reading to end of stream lets the blocked writer finish; the stream ends only when
            // the save closes the file.
            while (in.read() >= 0) {
            }
        }
        host.run();
        assertEquals(1, host.broadcasts(BROADCAST_PLAYLIST_SAVED).size());
        assertFalse(isSaving(host.app));
    }
}
