/*
 * Runs an Android service that keeps a map of audio items keyed by source URI and drives four
 * helper services through intents. FileDownloader fetches files. AudioCacheSaver and
 * AudioCacheLoader write and read a named cache file. AudioCacheUpdater records downloads made for
 * a cache file other than the one in use. Requests arrive through onStartCommand or directly
 * through the bound CacheInterface methods; results come back as local broadcasts to the four
 * inner receivers, which update the map and re-announce them as AudioCache broadcasts. A static
 * registry shares maps by cache file name across the process, and a count of running downloads
 * keeps the service in the foreground until it drops to zero, when the map is saved if any status
 * changed after the last completed save.
 */
package com.evritor.remixsoda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by action intents in onStartCommand, and as a bound one
 * whose binder exposes this instance, so clients in the process can call the CacheInterface
 * methods directly.
 */
public class AudioCacheService extends Service implements CacheInterface {
    /**
     * Built lazily by getNotificationBuilder and reused for every notification, so text and
     * progress set for one download stay on the builder until they are overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to create the channel and to update the foreground notification in
     * place with download progress.
     */
    private NotificationManager notificationManager;

    /**
     * Counts downloads holding the foreground notification: each showForegroundNotification call
     * raises it and each finished, cancelled or failed download lowers it, clamped at zero. For
     * example, starting downloads for two keys raises it to 2; the first end drops it to 1 and the
     * service stays in the foreground; the second drops it to 0, which saves the map if changed
     * and removes the notification.
     */
    private int foregroundCount;

    /**
     * Wall-clock times compared by hasChangedSinceSave. lastSaveTime moves when the saver reports
     * a finished save, lastChangeTime when a status changes or a loaded cache is adopted. Both
     * start at zero, so nothing counts as changed until a status changes.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Name of the cache file being saved or loaded right now, or empty. These names stop
     * startSaver and loadFile from starting a second job for the same file, and the receivers act
     * only on results whose file name matches them.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so these
     * broadcasts stay inside the app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and cleared in
     * onDestroy; the null checks there keep any of them from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file whose map is in use. It starts empty, so downloads started before
     * loadCacheFor carry an empty name and still count as current in FileDownloaderReceiver,
     * because the empty string equals itself.
     */
    String currentFileName = "";
    /**
     * Registry shared by every instance in the process, mapping a cache file name to its map; it
     * is created on first registration and can be read and written concurrently.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Name of a cache file to load once the running save ends. The saver receiver starts that load
     * and clears this field, and loadFile also clears it when it starts the same file itself.
     */
    private String pendingLoadFileName = "";

    /**
     * Optional outside listener; statusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheInterface.StatusListener listener;

    /**
     * Keys of downloads started or reported as running and not yet ended. It is null when there
     * are none, because every removal path drops the set once it becomes empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Each call must be paired with one decrement of foregroundCount when that download ends.
     * Calling startForeground again with the same id replaces the shown notification instead of
     * adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry instead of storing it, which is
     * needed because ConcurrentHashMap rejects null values; a non-null cache replaces any map
     * already stored under that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes to the private AudioCacheService preferences under
     * notfound_ followed by the file name, so a.cache is looked up as notfound_a.cache. An empty
     * name or an unset flag gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            final SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE);
            if (preferences != null) {
                return preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            return caches != null ? caches.get(fileName) : null;
        }
        return null;
    }

    /**
     * The setItem methods forward to the map in use and do nothing once onDestroy has cleared it.
     */
    public final void setItemState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemProgressWithState(String key, int progress, CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, state);
        }
    }

    /**
     * Sets the map's downloaded flag for the key; deleteDownload clears this same flag after
     * removing the file.
     */
    public final void setItemKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setDownloaded(key, keep);
        }
    }

    /**
     * Receives removal results from the map with the key, the file path and whether the removal
     * worked. It has to be declared before cache below, because field initializers run in textual
     * order and the map takes this listener in its constructor. Success broadcasts DELETED;
     * failure sends an ERROR broadcast with the formatted message.
     */
    private AudioCacheMap.RemovalListener deleteListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file,
                        filePath));
            }
        }
    };

    /**
     * Default map, so the public methods work before any cache file is loaded. Its status listener
     * is attached in onCreate, because statusListener is declared below and is still null when
     * this initializer runs.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to every map this service adopts. Stamping lastChangeTime marks the map as changed,
     * so the next saveCacheIfChanged writes it. The STATUS_CHANGE broadcast carries the status
     * enum name and carries the key under the FILE extra.
     */
    private CacheInterface.StatusListener statusListener =
            new CacheInterface.StatusListener() {
                @Override
                public final void onStatusChanged(String key, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();

                    final Intent intent = new Intent();

                    intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evritor.remixsoda.extra.STATUS", status.name());
                    intent.putExtra("com.evritor.remixsoda.extra.FILE", key);
                    broadcastManager.sendBroadcast(intent);

                    if (listener != null) {
                        listener.onStatusChanged(key, status);
                    }
                }
            };

    /**
     * True only when a change came strictly after the last completed save. For example, a change
     * at 2000 ms after a save at 1500 ms gives true, and a save reported at 2500 ms makes it false
     * again.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once on the audio_cache channel that onCreate creates. It is ongoing and alerts only
     * once, so progress updates replace the notification quietly instead of alerting each time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores duplicates, so a key reported as downloading more than once is still held
     * only once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the map in use under the given name, which need not be currentFileName.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Skips a null or empty name, a null map, or a file that is already being saved; that guard
     * holds until the saver reports saved, cancelled or error for the file. The map is registered
     * under the name before the saver starts, and the intent carries only the name. On Android O
     * and later, ContextCompat uses startForegroundService, which requires the started service to
     * call startForeground soon afterwards.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null && !fileName.equals(savingFileName)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra("com.evritor.remixsoda.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Plain download with no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file present, or
     * has been handed to FileDownloader. Returns false for a null or empty key, a cleared map, or
     * no network. forceOverwrite only skips the already-cached shortcut and is not passed on to
     * the downloader.
     */
    public final boolean startDownload(String key,
                                       boolean forceOverwrite,
                                       boolean autoplay,
                                       PendingIntent intent) {
        // Checked first, so a second request for a running download neither starts another
        // download nor raises foregroundCount again.
        if (isPending(key)) {
            return true;
        }

        if (cache != null && key != null && key.length() > 0) {
            // A key marked downloaded whose file is missing on disk falls through and is
            // downloaded again.
            if (!forceOverwrite && cache.isDownloaded(key)) {
                final String path = cache.getPath(key);
                if (new File(path).exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }

            // Nothing is queued without a network; the method then returns false and leaves the
            // item's status unchanged.
            if (NetworkUtils.isAvailable()) {
                // Raised before the download starts. The matching decrement happens when
                // FileDownloaderReceiver or AudioCacheUpdaterReceiver sees this download end.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(key, CacheItem.Status.QUEUED);

                // The directory is made before createPath so the downloader can write to the new
                // path; mkdirs just returns false when the directory already exists.
                new File(cache.getDirectory()).mkdirs();
                final String path = cache.createPath(key);

                cache.setPath(key, path);

                final Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.evritor.remixsoda.extra.FROM_URI", key);
                serviceIntent.putExtra("com.evritor.remixsoda.extra.TO_PATH", cache.getPath(key));
                serviceIntent.putExtra("com.evritor.remixsoda.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.evritor.remixsoda.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this extra, read back from each downloader
                // broadcast, with currentFileName to decide whether the result belongs to the map
                // in use.
                serviceIntent.putExtra("com.evritor.remixsoda.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.evritor.remixsoda.extra.TIMESTAMP", System.currentTimeMillis());

                if (intent != null) {
                    serviceIntent.putExtra("com.evritor.remixsoda.extra.AUTOPLAY_INTENT", intent);
                }

                // Always false here, whatever forceOverwrite was.
                serviceIntent.putExtra("com.evritor.remixsoda.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");

                serviceIntent.putStringArrayListExtra(
                        "com.evritor.remixsoda.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(serviceIntent);
                // Recorded after startService. The key stays pending until a finished, cancelled
                // or error broadcast removes it.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the key is marked downloaded while a network is available, even when
     * the path is empty and nothing changes; otherwise returns false. An existing file goes to
     * FileDeleteTask, and the item is reset only in its callback after success. A missing file
     * resets the item at once, without a DELETED broadcast.
     */
    public final boolean deleteDownload(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cache.isDownloaded(key)) {
                    final String filePath = cache.getPath(key);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(key, false);
                                        cache.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filePath);
                                    } else {
                                        broadcastErrorMessage(key, getString(
                                                R.string.unable_to_delete_file,
                                                filePath));
                                    }
                                }
                            }).execute(filePath);
                        } else {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These lookups fall back to false, CacheItem.empty() or an empty string once onDestroy has
     * cleared the map.
     */
    public final boolean isCached(String key) {
        return cache != null && cache.isDownloaded(key);
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.findItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final String getFilePath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getTempPath(String key) {
        return cache != null ? cache.getTempFilePath(key) : "";
    }

    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    /**
     * Sets the flag that isNotFound reads. apply updates the in-memory preferences at once and
     * writes to disk in the background, so isNotFound sees the flag right away in this process.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "AudioCacheService",
                    MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that same file is already loading; the loader
     * receiver clears this guard when it handles a result for the file. Starting a load also drops
     * a matching waiting load, so that file is not loaded twice.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evritor.remixsoda.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Switches the service to the map registered under newFileName. With none registered, it
     * starts a fresh empty map, registers it and starts AudioCacheLoader for the name. With one
     * registered, it attaches this service's listeners and, when merge is set, calls merge on that
     * map with the current map before adopting it. currentFileName changes in both cases, so later
     * download results are matched against the new name.
     */
    final void loadCacheFor(String newFileName, boolean merge) {
        final AudioCacheMap cache = getCache(newFileName);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = statusListener;
            registerCache(newFileName, this.cache);
            loadFile(newFileName);
        } else {
            cache.removalListener = deleteListener;
            cache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already the one in use.
            if (merge && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        currentFileName = newFileName;
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED each send the key as FROM_URI and the file path as
     * TO_PATH on the local manager.
     */
    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FROM_URI", key);
        intent.putExtra("com.evritor.remixsoda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FROM_URI", key);
        intent.putExtra("com.evritor.remixsoda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FROM_URI", key);
        intent.putExtra("com.evritor.remixsoda.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, for failures not tied to a key;
     * broadcastErrorMessage below adds both.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evritor.remixsoda.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED name a cache file, not an item key, under the FILENAME extra.
     */
    final void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.evritor.remixsoda.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evritor.remixsoda.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles both a null set and a null key, since the set is dropped when it empties.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients in the process call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up what the other methods rely on: the broadcast manager, the notification channel, a
     * usable map with the status listener attached, and the four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, and this channel id must match the
        // one in getNotificationBuilder. Low importance, with lights, vibration and badge off,
        // keeps the download notification quiet, and secret visibility hides it on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a cleared map or the AudioCacheMap.EMPTY instance with a fresh one.
        // statusListener is attached here because it was still null when the field initializer
        // built the default map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // One filter covers the downloader's start, progress, completion, cancellation and error
        // actions, so a single receiver handles all five.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.evritor.remixsoda.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.evritor.remixsoda.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evritor.remixsoda.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evritor.remixsoda.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evritor.remixsoda.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.evritor.remixsoda.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.evritor.remixsoda.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evritor.remixsoda.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Each guard is reset together with its receiver's registration, so it never waits on
            // a result that no receiver was listening for.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.evritor.remixsoda.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.evritor.remixsoda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evritor.remixsoda.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evritor.remixsoda.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }

        // Listens for AudioCacheUpdater, which FileDownloaderReceiver starts for downloads made
        // for a different cache file.
        if (updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter(
                    "com.evritor.remixsoda.AudioCacheUpdater.broadcast.SAVED");

            intentFilter.addAction("com.evritor.remixsoda.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evritor.remixsoda.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Handles the end of a download that AudioCacheUpdater recorded into another cache file. A
     * saved result fires the autoplay intent if one was requested and always re-broadcasts
     * DOWNLOADED. For a key still pending, any of the three results also releases the key and
     * lowers foregroundCount, saving the map and leaving the foreground when the count reaches
     * zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            if ("com.evritor.remixsoda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    toPath = intent.getStringExtra("com.evritor.remixsoda.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra(
                            "com.evritor.remixsoda.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra(
                                        "com.evritor.remixsoda.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so a stale autoplay
                                // request does not stop the rest of the handling.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // For a download started here, the key is still pending only when
                    // FileDownloaderReceiver skipped it because the map in use did not contain the
                    // key.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        --foregroundCount;
                        // Clamped at zero so extra end broadcasts cannot push the count below
                        // zero. The last download to end saves the map if changed, and
                        // stopForeground(true) also removes the notification.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts to the map in use when the broadcast's cache file name is the
     * current one or the map already holds the key. A finished download for another cache file is
     * also passed on to AudioCacheUpdater. Each action constant is tested in turn, and an intent
     * has only one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String action = intent.getAction();
            final String fileName =
                    intent.getStringExtra("com.evritor.remixsoda.extra.AUDIO_CACHE_FILENAME");
            // An absent extra makes the download count as foreign, even when currentFileName is
            // empty.
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            if ("com.evritor.remixsoda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.evritor.remixsoda.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding a key that startDownload already added changes nothing, because
                        // the set ignores duplicates; foregroundCount is not raised here.
                        addPendingDownload(fromUri);

                        final Intent downloadIntent = new Intent();

                        downloadIntent.setAction("com.evritor.remixsoda.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.evritor.remixsoda.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.evritor.remixsoda.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }

            if ("com.evritor.remixsoda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.evritor.remixsoda.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(
                                "com.evritor.remixsoda.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.evritor.remixsoda.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the key is removed from the pending set below, because
                        // afterwards isPending would always be false.
                        boolean foregroundNotification = isCurrent || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (foregroundNotification) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

                // The download belongs to another cache file: let AudioCacheUpdater record it there
                if (!isCurrent) {
                    final String toPath = intent.getStringExtra("com.evritor.remixsoda.extra.TO_PATH");
                    // Needs a non-empty cache file name, key and path, so a download whose
                    // broadcast has no file name is never passed on.
                    if (fileName != null && fileName.length() > 0) {
                        if (fromUri != null && fromUri.length() > 0) {
                            if (toPath != null && toPath.length() > 0) {
                                final Intent serviceIntent = new Intent(
                                        "com.evritor.remixsoda.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheUpdater.class);

                                // Copies every downloader extra first, autoplay ones included,
                                // then sets the cache file name, key and path under the names
                                // AudioCacheUpdater receives.
                                serviceIntent.putExtras(intent.getExtras());

                                serviceIntent.putExtra(
                                        "com.evritor.remixsoda.extra.AUDIO_CACHE_FILENAME",
                                        fileName);
                                serviceIntent.putExtra(
                                        "com.evritor.remixsoda.extra.KEY", fromUri);
                                serviceIntent.putExtra(
                                        "com.evritor.remixsoda.extra.PATH", toPath);

                                ContextCompat.startForegroundService(
                                        AudioCacheService.this,
                                        serviceIntent);
                            }
                        }
                    }
                }
            }

            if ("com.evritor.remixsoda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra(
                                "com.evritor.remixsoda.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.evritor.remixsoda.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.evritor.remixsoda.extra.TO_PATH");
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            // Shows only the file name: the part after the last slash, or after
                            // the last backslash when there is no slash. For example,
                            // /data/audio/song.mp3 becomes song.mp3, and a name with neither
                            // separator is shown unchanged.
                            final int slashPosition = filePath.lastIndexOf('/');
                            final int backslashPosition = filePath.lastIndexOf('\\');
                            final int position = slashPosition >= 0
                                    ? slashPosition
                                    : backslashPosition;
                            if (position >= 0) {
                                filePath = filePath.substring(position + 1);
                            }
                        }

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place. Byte counts are cast to int for setProgress, and a
                        // total of 0 with a progress of 0 removes the bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filePath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.evritor.remixsoda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        // Cancelled and failed downloads keep their item and only get a new
                        // status. The pending slot and the foreground count are released when the
                        // download is current or still pending.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.evritor.remixsoda.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        final String message = intent.getStringExtra(
                                "com.evritor.remixsoda.extra.ERROR_MESSAGE");
                        // A message from the downloader is broadcast without the key; without a
                        // message, broadcastError sends the generic form with an empty FILE extra.
                        if (message != null && message.length() > 0) {
                            final Intent errorIntent = new Intent();

                            errorIntent.setAction("com.evritor.remixsoda.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evritor.remixsoda.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a save result only when the reported file matches savingFileName, and ignores
     * results for saves this instance did not start or has already closed. Each outcome clears the
     * guard and then starts any load that was waiting, so that load runs only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.evritor.remixsoda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a finished save moves lastSaveTime. After a cancel or an error the map
                    // still counts as changed, and the next saveCacheIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent saveIntent = new Intent();
                    saveIntent.setAction("com.evritor.remixsoda.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.evritor.remixsoda.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(saveIntent);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A load with MERGE_AND_DELETE folds another cache file into the map
     * in use and removes that file; a normal load is adopted only when it is for the current cache
     * file. Cancels and failures are reported only for the file this service is loading, and
     * failures of merge loads are not reported at all.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            boolean remove = false;
            if ("com.evritor.remixsoda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.evritor.remixsoda.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file
                        if (!fileName.equals(currentFileName)) {
                            // Needs a map registered under the loaded file's name; without one,
                            // nothing is merged and no LOADED broadcast goes out.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                cache.removalListener = deleteListener;
                                cache.statusListener = statusListener;
                                if (cache != AudioCacheService.this.cache) {
                                    if (AudioCacheService.this.cache != null) {
                                        cache.merge(AudioCacheService.this.cache);
                                    }
                                }
                                AudioCacheService.this.cache = cache;
                                // The merged map now serves the current file, so it is registered
                                // under currentFileName; the old name is removed from the registry
                                // below.
                                registerCache(currentFileName, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the result of the delete is not used.
                                final File loadedFile = getFileStreamPath(fileName);
                                final String loadedFileName = loadedFile.getAbsolutePath();

                                if (loadedFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(loadedFileName);
                                }

                                // Flagged so that isNotFound reports the merged file as gone from
                                // now on.
                                markNotFound(AudioCacheService.this, fileName);

                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                remove = true;
                            }
                        }
                        if (remove) {
                            // Stamping the change time makes the next saveCacheIfChanged write the
                            // merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // If the loader registered a map for this name, it is adopted and the map
                        // in use is merged into it. If none is registered, loadCacheFor calls
                        // loadFile again, but while loadingFileName still holds this name, until
                        // the line below, no second load starts.
                        loadCacheFor(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                // For a merge load, a missing file is only flagged, so isNotFound reports it
                // afterwards. For a normal load, the error is broadcast only when the file is the
                // one being loaded.
                if (intent.getBooleanExtra("com.evritor.remixsoda.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.evritor.remixsoda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evritor.remixsoda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
                if (!intent.getBooleanExtra("com.evritor.remixsoda.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the map in use under currentFileName only after a change since the last completed
     * save. startSaver still ignores an empty name or a save that is already running for that
     * file.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can touch the map after it is cleared. The
     * guards are reset so the final save is not blocked by one still marked as running, and that
     * save starts before the map is cleared because startSaver needs it. Listeners are then
     * detached because the registry may still hold the map, which must not call back into a
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCacheIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action, and an unknown action does nothing. START_NOT_STICKY
     * tells the system not to restart the service after killing it unless new start intents are
     * waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.evritor.remixsoda.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("com.evritor.remixsoda.AudioCache.action.SAVE_CACHE")) {
            // An absent or empty FILENAME falls back to currentFileName; when both are empty,
            // startSaver ignores the save. ONLY_IF_CHANGED skips the save when nothing has changed
            // since the last completed one.
            String fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            if (!intent.getBooleanExtra("com.evritor.remixsoda.extra.ONLY_IF_CHANGED", false)
                    || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.evritor.remixsoda.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still empty or already
            // loading.
            String fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.evritor.remixsoda.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.evritor.remixsoda.AudioCache.action.DOWNLOAD")) {
            // The extras map onto startDownload's parameters. Its boolean result is not used, so a
            // request refused for lack of network gives no signal here.
            startDownload(intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI"),
                          intent.getBooleanExtra("com.evritor.remixsoda.extra.OVERWRITE", false),
                          intent.getBooleanExtra("com.evritor.remixsoda.extra.AUTOPLAY", false),
                          intent.getParcelableExtra("com.evritor.remixsoda.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.evritor.remixsoda.AudioCache.action.DELETE")) {
            // deleteDownload returns false for a null or empty key without doing anything.
            deleteDownload(intent.getStringExtra("com.evritor.remixsoda.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
