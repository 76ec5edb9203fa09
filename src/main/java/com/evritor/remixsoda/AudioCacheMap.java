/*
 * Every setter goes through item(), which creates and puts a missing key, so any write may add an
 * item and evict the eldest, while readers return CacheItem.empty() and add nothing. load and save
 * share one binary layout, and createPath and getTempFilePath name the files under getDirectory
 * that downloads write to.
 */
package com.evritor.remixsoda;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by URI, least recently used first. Past its size the least recently used
 * item leaves, its file is deleted and removalListener is told. The workers read and write it on
 * their own threads, so each method holds the map's lock.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface RemovalListener {
        void onRemoved(String key, String path, boolean success);
    }

    /**
     * With size zero each put evicts the item just added, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Added to an item's path for the file a download is written to until it completes.
     */
    static final String TEMP_SUFFIX = ".part";

    private final int maxSize;
    CacheInterface.StatusListener statusListener;
    RemovalListener removalListener;

    public AudioCacheMap(int size, RemovalListener removalListener) {
        // Access order means get also moves an entry to the end, so reads through findItem,
        // getPath or isDownloaded count as use.
        super(16, 0.75f, true);
        this.maxSize = size;
        this.removalListener = removalListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // put calls this after each insertion; with maxSize 10 the eleventh distinct key makes
        // size 11 and the least recently used entry goes.
        if (size() <= maxSize) {
            return false;
        }
        final File file = new File(eldest.getValue().path);
        // A missing file counts as deleted, while a folder that still holds files can't be deleted
        // and gives false; either way the entry leaves.
        final boolean success = !file.exists() || file.delete();
        if (removalListener != null) {
            removalListener.onRemoved(eldest.getKey(), eldest.getValue().path, success);
        }
        return true;
    }

    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // The lock is reentrant, so the nested calls don't block, and the listener fires with the
        // new progress already set.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean contains(String key) {
        return containsKey(key);
    }

    public synchronized CacheItem findItem(String key) {
        final CacheItem item = get(key);
        // The empty item is new on each call and not stored, so changing it changes nothing here.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return findItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the cache folder that no file holds yet, named after the URI's last path segment.
     */
    public String createPath(String key) {
        // Creates nothing. A key whose last path segment is song.mp3 tries song.mp3, then
        // 1-song.mp3, 2-song.mp3 and so on until one is free; a URI with no path segment uses
        // audio.
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = segment != null ? segment : "audio";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getPath();
    }

    public String getTempFilePath(String key) {
        final String path = getPath(key);
        return path.length() > 0 ? path + TEMP_SUFFIX : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evritor.remixsoda/cache/audio").getPath();
    }

    /**
     * The other map's items that this one lacks come in.
     */
    public synchronized void merge(AudioCacheMap other) {
        // This map's lock is taken first, then the other's, so neither changes during the copy.
        synchronized (other) {
            for (CacheItem item : other.values()) {
                // The same CacheItem objects go in, not copies, so later edits through either map
                // show in both; each put may also evict.
                if (!containsKey(item.key)) {
                    put(item.key, item);
                }
            }
        }
    }

    /**
     * Reads the items that save wrote and adds them. A missing file throws FileNotFoundException.
     */
    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            // A count of zero or less reads nothing; since each put may evict, a file with more
            // items than maxSize keeps only the last ones read.
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                // save wrote the least recently used item first, so putting them in that order
                // rebuilds the same use order.
                put(item.key, item);
            }
        }
    }

    /**
     * Writes the count, then each item's key, path, status, progress and downloaded flag.
     */
    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(size());
            for (CacheItem item : values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        }
    }
}
