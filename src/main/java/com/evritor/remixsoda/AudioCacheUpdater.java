/*
 * For a SET_DOWNLOADED request, sets the key's path and downloaded flag on the worker thread,
 * creating the item if absent, then writes the whole map back and broadcasts SAVED, CANCELLED or
 * ERROR.
 */
package com.evritor.remixsoda;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * current one: in its registered map, else in a map read from the file, and writes the file.
 */
public class AudioCacheUpdater extends CacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.evritor.remixsoda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(
                "com.evritor.remixsoda.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.evritor.remixsoda.extra.KEY");
        final File file = getFileStreamPath(fileName);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String broadcast = "ERROR";
        try {
            if (cache == null) {
                // A map read here is never registered and is dropped after saving.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file throws FileNotFoundException, so nothing is written and the reply
                // is ERROR.
                cache.load(file);
            }
            cache.setPath(key, intent.getStringExtra("com.evritor.remixsoda.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.save(file);
            broadcast = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        reply(broadcast, intent);
    }
}
