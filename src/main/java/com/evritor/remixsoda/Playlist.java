/*
 * Track i is index i across files, titles, descriptions and trackTypes. PlaylistStore moves a
 * playlist to and from an app-private file, and PlaylistExpander grows one by appending tracks;
 * each keeps a volatile state that another thread reads or sets to cancel. A Playlist comes from a
 * finished store or from an expander's build.
 */
package com.evritor.remixsoda;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A playlist: its id, its name and its tracks, kept as four parallel arrays.
 */
public class Playlist {

  /**
   * The arrays are kept as passed, not copied, so they are shared with the store or expander they
   * came from.
   */
  final String id;
  final String name;
  final String[] files;
  final String[] titles;
  final String[] descriptions;
  final String[] trackTypes;

  private Playlist(String id, String name, String[] files, String[] titles,
                   String[] descriptions, String[] trackTypes) {
    this.id = id;
    this.name = name;
    this.files = files;
    this.titles = titles;
    this.descriptions = descriptions;
    this.trackTypes = trackTypes;
  }

  /**
   * Takes what the store loaded.
   */
  Playlist(PlaylistStore store, Context context) {
    // Reads the store's fields as they stand, so call it after load has reached FINISHED; a fresh
    // or failed store may leave them null.
    this(store.id, store.name, store.files, store.titles, store.descriptions, store.trackTypes);
  }

  /**
   * Reads and writes a playlist in the app's private files: the save time, the id, the name, then
   * each of the four track arrays as a count and its strings.
   */
  static class PlaylistStore {

    enum StoreState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

    /** Set from the main thread to cancel, read on the worker thread. */
    volatile StoreState state = StoreState.PENDING;
    long savedTimeMillis;
    private String id;
    private String name;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;

    PlaylistStore() {
    }

    PlaylistStore(Playlist playlist) {
      id = playlist.id;
      name = playlist.name;
      files = playlist.files;
      titles = playlist.titles;
      descriptions = playlist.descriptions;
      trackTypes = playlist.trackTypes;
    }

    boolean isCancelled() {
      return state == StoreState.CANCELLED;
    }

    /**
     * A missing file throws FileNotFoundException. Content that can't be read ends in FAILED, and a
     * store cancelled while the file opens stops there.
     */
    void load(Context context, String fileName) throws IOException {
      // If openFileInput throws, the exception reaches the caller and state stays RUNNING.
      state = StoreState.RUNNING;
      DataInputStream in = new DataInputStream(
          new BufferedInputStream(context.openFileInput(fileName)));
      try {
        // A cancel that came while the file was opening leaves every field untouched; finally
        // still closes the stream.
        if (isCancelled()) return;
        savedTimeMillis = in.readLong();
        id = in.readUTF();
        name = in.readUTF();
        files = readStrings(in);
        titles = readStrings(in);
        descriptions = readStrings(in);
        trackTypes = readStrings(in);
        // A cancel during reading keeps CANCELLED even though the fields were filled.
        if (!isCancelled()) state = StoreState.FINISHED;
      } catch (IOException | RuntimeException e) {
        state = StoreState.FAILED;
      } finally {
        in.close();
      }
    }

    void save(Context context, String fileName) throws IOException {
      state = StoreState.RUNNING;
      // Stamped before writing, so the stored time is when writing began.
      savedTimeMillis = System.currentTimeMillis();
      try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
          context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
        out.writeLong(savedTimeMillis);
        out.writeUTF(id);
        out.writeUTF(name);
        writeStrings(out, files);
        writeStrings(out, titles);
        writeStrings(out, descriptions);
        writeStrings(out, trackTypes);
      }
      // Reached only if every write and the close succeed; an IOException leaves state RUNNING.
      state = StoreState.FINISHED;
    }

    private static String[] readStrings(DataInputStream in) throws IOException {
      final String[] strings = new String[in.readInt()];
      for (int i = 0; i < strings.length; i++) {
        strings[i] = in.readUTF();
      }
      return strings;
    }

    private static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
      out.writeInt(strings.length);
      for (String string : strings) {
        out.writeUTF(string);
      }
    }
  }

  /**
   * Builds a new playlist from the tracks it is seeded with followed by the tracks added to it.
   */
  static class PlaylistExpander {

    enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

    volatile ExpandState state = ExpandState.PENDING;
    private final String id;
    private final String name;
    String[] files = {};
    String[] titles = {};
    String[] descriptions = {};
    String[] trackTypes = {};

    PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    void cancel() {
      state = ExpandState.CANCELLED;
    }

    boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }

    /**
     * The tracks stay aligned only if each call passes four arrays of equal length.
     */
    PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                               String[] trackTypes) {
      // Only the first call moves PENDING to RUNNING; a cancelled expander keeps its state but
      // still appends.
      if (state == ExpandState.PENDING) state = ExpandState.RUNNING;
      this.files = append(this.files, files);
      this.titles = append(this.titles, titles);
      this.descriptions = append(this.descriptions, descriptions);
      this.trackTypes = append(this.trackTypes, trackTypes);
      return this;
    }

    Playlist build() {
      // A cancelled expander still builds a playlist of what was added, and it stays CANCELLED.
      if (!isCancelled()) state = ExpandState.FINISHED;
      // The new playlist shares the current arrays, but later addTracks calls replace them with
      // fresh ones, so it never sees more tracks.
      return new Playlist(id, name, files, titles, descriptions, trackTypes);
    }

    private static String[] append(String[] first, String[] second) {
      // For first {a, b} and second {c}, this gives {a, b, c}.
      final String[] both = Arrays.copyOf(first, first.length + second.length);
      System.arraycopy(second, 0, both, first.length, second.length);
      return both;
    }
  }
}
