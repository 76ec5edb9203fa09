/*
 * Handles one request at a time: builds a map sized by AudioCacheService.getDefaultCacheSize from
 * the file, registers it only if the worker wasn't destroyed during the read, and replies LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.evritor.remixsoda;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends CacheWorker {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
        // The null removal listener means items this map evicts while loading tell no one.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String broadcast = "ERROR";
        try {
            cache.load(getFileStreamPath(fileName));
            if (cancelled) {
                broadcast = "CANCELLED";
            } else {
                AudioCacheService.registerCache(fileName, cache);
                broadcast = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This clause must come before the IOException one, which would otherwise catch it
            // too.
            broadcast = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from an unknown status name in the file; both cases
            // leave ERROR.
            e.printStackTrace();
        }
        reply(broadcast, intent);
    }
}
