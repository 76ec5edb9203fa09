/*
 * Loading and expanding each have running, done, error and cancelled states; saving has no
 * cancelled one.
 */
package com.evritor.remixsoda;

/**
 * The states of Audio396141_PlaylistManager's loaded playlist, stored by name in its preferences.
 */
public enum LoadStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
