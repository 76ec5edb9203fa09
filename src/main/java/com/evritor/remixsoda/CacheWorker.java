/*
 * Subclasses do their work in onHandleIntent, end every path with reply and check cancelled
 * between steps, so a worker torn down mid-request reports CANCELLED. The foreground flag given to
 * the constructor decides whether onCreate posts the ongoing notification.
 */
package com.evritor.remixsoda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The services that AudioCacheService hands its work to. Each handles its intents in turn on a
 * worker thread, replies with local broadcasts named after it that carry the request's extras,
 * and stops itself when done. Once destroyed it counts as cancelled.
 */
abstract class CacheWorker extends IntentService {

    private final String name;
    private final boolean foreground;
    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled;

    /**
     * A worker started with startForegroundService passes foreground true, so it calls
     * startForeground at once, on the channel that AudioCacheService creates.
     */
    CacheWorker(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setShowWhen(false)
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy stops the worker's looper, so a running request sees it at
        // its next check.
        cancelled = true;
        super.onDestroy();
    }

    final void reply(String broadcast, Intent request) {
        // For name FileDownloader and broadcast PROGRESS, the action is
        // com.evritor.remixsoda.FileDownloader.broadcast.PROGRESS.
        final Intent intent = new Intent("com.evritor.remixsoda." + name + ".broadcast." + broadcast);
        // A receiver's filter must list CATEGORY_DEFAULT too, since every category on the intent
        // has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
