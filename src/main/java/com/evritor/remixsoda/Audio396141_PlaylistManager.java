/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step also records a LoadStatus in private
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding helpers. A load reads a Playlist.PlaylistStore, checks its saved time against a
 * maximum age, then publishes the result to AudioService and to the static loaded-playlist slot
 * that later expand and save requests work from. Cancel requests are handled in onStartCommand
 * rather than waiting in the queue: they set a volatile flag and cancel the current store or
 * expander, and the worker checks these after each step. onDestroy cancels pending or running
 * store and expander work, but leaves the store alone while a save is in progress.
 */
package com.evritor.remixsoda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio396141_PlaylistManager extends IntentService {

  public Audio396141_PlaylistManager() {
    super("Audio396141_PlaylistManager");
  }
  
  /**
   * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
   * thread while the worker writes it.
   */
  private volatile LoadStatus status       = LoadStatus.UNKNOWN;
  /**
   * Replaced by every loadPlaylist and savePlaylist call, so a cancel arriving on the main thread
   * can mark the store of the current request as CANCELLED.
   */
  private volatile Playlist.PlaylistStore store;
  /**
   * Set by each expand request and read from the main thread so a cancel can stop the expansion in
   * progress.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a cancel request and never cleared in this class, so it stays set for any later
   * requests handled by the same service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcast;
  /**
   * Static, so the playlist outlives each service instance; successful load and expand broadcasts
   * replace it, and expand and save requests read it.
   */
  private static Playlist       loadedPlaylist;
  
  public static final String ACTION_LOAD    =   prefix() +   "action.LOAD";
  public static final String ACTION_EXPAND  =   prefix() + "action.EXPAND";
  public static final String ACTION_SAVE    =   prefix() +   "action.SAVE";
  public static final String ACTION_CANCEL  =   prefix() + "action.CANCEL";
  public static final String BROADCAST_PLAYLIST_LOADED   = 
                                                prefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =  
                                                prefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = 
                                                prefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED    = 
                                                prefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR             = 
                                                prefix() + "broadcast.ERROR";
  
  /**
   * Extra names use their own literal prefix, not prefix(), unlike the actions and broadcasts.
   */
  public static final String EXTRA_FILENAME               = "com.evritor.remixsoda.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID            = "com.evritor.remixsoda.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_STATUS                 = "com.evritor.remixsoda.PlaylistManager.extra.STATUS";
  public static final String EXTRA_MAX_AGE_MILLISECS      = "com.evritor.remixsoda.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID           = "com.evritor.remixsoda.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID          = "com.evritor.remixsoda.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.evritor.remixsoda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.evritor.remixsoda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.evritor.remixsoda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  /**
   * The preference key of the status; EXTRA_STATUS is the broadcast extra name.
   */
  private static final String STATUS_PREFERENCE_KEY      = "STATUS";
  
  /**
   * Private preferences file holding the status string, which lets readStatus see it without a
   * running service instance.
   */
  private static final String PREFS_NAME                 = "com.evritor.remixsoda.Audio396141.PlaylistManager";
  
  // 24 hours
  private static final long DEFAULT_MAX_AGE_MILLISECS = 1000l * 60l * 60l * 24l;
    
  /**
   * A max age of 0 tells loadPlaylist to skip the age check, so intents built here load the file
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String playlistFileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context, 
                               Audio396141_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  /**
   * The new store is assigned to the field before load so that a cancel can reach it mid-load. The
   * time is taken before loading, so age is measured from the start of the request. Returns null
   * on cancel, store failure, stale file, missing file or I/O error; on cancel or failure the
   * caller's LOADING status is left unchanged.
   */
  private Playlist loadPlaylist(String playlistFileName, long fileMaxAgeMilliSecs) {
    Playlist playlist = null;
    store = new Playlist.PlaylistStore();
    try {
      long timeNow = System.currentTimeMillis();
      store.load(this, playlistFileName);
      if (!store.isCancelled() && 
          !(store.state == Playlist.PlaylistStore.StoreState.FAILED)) {
        long fileAge = timeNow - store.savedTimeMillis;
        // A max age of 0 or less disables the check. Otherwise the age must lie in 0..max, and a
        // save time later than now counts as stale. Example with max 86,400,000: a file saved
        // 3,600,000 ms ago is FRESH, one saved 90,000,000 ms ago is STALE.
        if (fileMaxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= fileMaxAgeMilliSecs)) {
          playlist = new Playlist(store, this);
          setStatus(LoadStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent sends the loaded
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(LoadStatus.STALE);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(LoadStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(LoadStatus.ERROR_LOADING);
    }
    return playlist;
  }
  
  public static String prefix() {
    return "com.evritor.remixsoda.Audio396141.PlaylistManager.";
  }
  
  /**
   * Reads the persisted status rather than the instance field, so it works from any context.
   * EXPANDING counts as both loading and saving.
   */
  static boolean isLoading(ContextWrapper context) {
    LoadStatus status = readStatus(context);
    return status == LoadStatus.LOADING ||
           status == LoadStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper context) {
    LoadStatus status = readStatus(context);
    return status == LoadStatus.SAVING ||
           status == LoadStatus.EXPANDING;
  }
  
  /**
   * Returns UNKNOWN when the key is absent. A stored string that is not a LoadStatus constant name
   * would make valueOf throw IllegalArgumentException.
   */
  private static LoadStatus readStatus(ContextWrapper context) {
    LoadStatus status = LoadStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY)) {
      status = LoadStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, 
                                                  LoadStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == LoadStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast manager must exist before onHandleIntent runs, because every broadcast method
    // uses it.
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // The store is left untouched while SAVING so a save underway is not marked cancelled. Only
    // PENDING and RUNNING become CANCELLED, so finished or failed states are kept.
    if (this.status != LoadStatus.SAVING && 
        store != null) {
      if (store.state == Playlist.PlaylistStore.StoreState.PENDING ||
          store.state == Playlist.PlaylistStore.StoreState.RUNNING) {
        store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if (this.expander != null) {
      if (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
          this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
        this.expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               android.content.Context#startService(android.content.Intent)}.
   *               This may be null if the service is being restarted after
   *               its process has gone away; see
   *               {@link android.app.Service#onStartCommand}
   *               for details.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is written before the extras are read, so isLoading reports true for the whole
        // request.
        setStatus(LoadStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is absent; createLoadIntent always
        // supplies 0.
        final long   fileMaxAgeMilliSecs =  
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (playlistFileName != null && !"".equals(playlistFileName)) {
          Playlist playlist = loadPlaylist(playlistFileName, fileMaxAgeMilliSecs);
          // Any of three cancel sources turns the result into a CANCELLED_LOADING error broadcast,
          // even when a playlist was read.
          if (cancelled || (store != null && store.isCancelled()) || 
              (this.expander != null && this.expander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else {
            if (playlist != null) {
              broadcastLoaded(playlistFileName, playlist);
            } else {
              // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or still
              // LOADING when the store failed.
              broadcastNotLoaded(playlistFileName);  
            }  
          }
        } else {
          // A null or empty file name ends the request here without touching the store.
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // EXPANDING makes both isLoading and isSaving return true until the request finishes.
        setStatus(LoadStatus.EXPANDING);
        boolean saveAfter = false;
        String playlistID = null;
        
        // if a loaded playlist has been found, expand it.
        Playlist playlist = null;
        // This local shadows the static field but holds the same value.
        Playlist loadedPlaylist = getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlistID = loadedPlaylist.id;
          
          final int filesResId = 
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = 
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =  
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId   =  
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFileName =
              intent.getStringExtra(EXTRA_FILENAME);
          // A null file name passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          saveAfter = 
              !"".equals(playlistFileName) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // When already cancelled, CANCELLED_EXPANDING is broadcast here and playlist stays null.
          // The null check at the later else-if then sends nothing more.
          if (this.cancelled) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
          } else {
            Resources res = this.getResources();
            if (res != null) {
              // The expander keeps the loaded playlist's id and name and starts from its four
              // track arrays before addTracks receives the resource arrays and build produces the
              // new playlist.
              this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              
              this.expander.files = loadedPlaylist.files;
              this.expander.descriptions = loadedPlaylist.descriptions;
              this.expander.titles = loadedPlaylist.titles;
              this.expander.trackTypes = loadedPlaylist.trackTypes;
              playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          
          // Catches a cancel that arrived while the expander was running, after a playlist had
          // already been built.
          if (playlist != null && this.expander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else {
            if (playlist != null) {
              setStatus(LoadStatus.EXPANDED);
              // AudioService is notified before broadcastExpanded replaces the static loaded
              // playlist.
              AudioService.onPlaylistExpanded(playlist);
              broadcastExpanded(playlist);
              if (saveAfter) {
                // The save runs inside the same request, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
              }
            } else if (!this.cancelled) {
              setStatus(LoadStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        } else {
          // No playlist has been loaded, so the error carries no id.
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(LoadStatus.SAVING);
        // A null loaded playlist makes savePlaylist report ERROR_SAVING.
        Playlist loadedPlaylist = getLoadedPlaylist();
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, playlistFileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and
   * an error broadcast; the return after success skips them. The store is replaced so cancel and
   * onDestroy act on the save's store.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(LoadStatus.SAVING);
      store = new Playlist.PlaylistStore(playlist);
      try {
        store.save(this, fileName);
        setStatus(LoadStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is written before the broadcasts that read status.name(), so each broadcast carries
   * the latest status.
   */
  private void setStatus(LoadStatus newStatus) {
    this.status = newStatus;
    storeStatus(STATUS_PREFERENCE_KEY, newStatus);
  }

  private void broadcastSaved(String playlistFileName) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    localBroadcast.sendBroadcast(localIntent);
  }
  
  private void storeStatus(String key, LoadStatus status) { 
    SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 
                                                        Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus sees the new value before the next broadcast
        // goes out.
        editor.commit();
      }
    }
  }
  
  /**
   * The status extra always comes from the field; the file name and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String playlistFileName, String previousPlaylistID) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (previousPlaylistID != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, previousPlaylistID);
    }
    localBroadcast.sendBroadcast(localIntent);
  }
  
  /**
   * We have expanded an existing playlist.
   */
  private void broadcastExpanded(Playlist newPlaylist) {
    if (newPlaylist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The slot is set before sending, so receivers calling getLoadedPlaylist see the expanded
      // playlist.
      setLoadedPlaylist(newPlaylist);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      localBroadcast.sendBroadcast(localIntent);
    }
  }

  private void broadcastNotLoaded(String playlistFileName) {
    Intent localIntent = new Intent();
    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    localBroadcast.sendBroadcast(localIntent);
  }

  private void broadcastLoaded(String playlistFileName, Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The slot is set before sending, so receivers reading the loaded playlist get this one.
      setLoadedPlaylist(playlist);
      localIntent.putExtra(EXTRA_FILENAME, playlistFileName);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      localBroadcast.sendBroadcast(localIntent);
    }
  }
  
  /** Cancel requests are acted on here right away, without waiting
   *  for the worker thread to reach them.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy. The cancel intent still goes to super, and onHandleIntent treats it as
    // a no-op.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;
        if (store != null)
          store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        // stopSelf without a start id stops the service, which triggers onDestroy.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
