/*
 * Each callback replaces the single stored playlist with the one it is given.
 */
package com.evritor.remixsoda;

/**
 * The part of the app's audio service that Audio396141_PlaylistManager calls: it is told of each
 * playlist that is loaded or expanded and keeps it.
 */
public class AudioService {

  /**
   * Volatile, so readers on other threads see the latest one.
   */
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
