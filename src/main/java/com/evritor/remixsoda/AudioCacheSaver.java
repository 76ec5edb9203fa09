/*
 * Saves the map registered under the request's file name into the private file of that name and
 * broadcasts SAVED, CANCELLED or ERROR.
 */
package com.evritor.remixsoda;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends CacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evritor.remixsoda.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String broadcast = "ERROR";
        // With no registered map nothing is written and the reply is ERROR.
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(fileName));
                // The file is already written when CANCELLED is sent.
                broadcast = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(broadcast, intent);
    }
}
