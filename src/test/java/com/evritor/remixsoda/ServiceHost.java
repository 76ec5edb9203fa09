/*
 * Keeps one ServiceController per service class in running, keyed by class name, so every intent
 * for that class reaches the same instance. send and bind create that controller on first use
 * through controller, and start is send followed by run. run repeatedly drains the main looper,
 * each IntentService's worker looper and the AsyncTask serial executor until all settle.
 * Broadcasts reach the public list in arrival order through the one receiver registered in the
 * constructor, and callers read or clear that list directly.
 */
package com.evritor.remixsoda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Android for the tests and Start: it starts or binds a service with an
 * intent, runs each service that the services start in turn (Robolectric only records those),
 * lets the loopers and background work finish, destroys a service that stopped itself and is not
 * bound, and collects the local broadcasts.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /**
     * Raised before each command, so ids start at 1 and never repeat within a host.
     */
    private int startId;

    /**
     * Robolectric gives each test a new application, but the support library's
     * LocalBroadcastManager is a static singleton: a new one keeps the services of earlier tests
     * out of this one.
     */
    ServiceHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {
                Audio396141_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio396141_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio396141_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio396141_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio396141_PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // The same receiver also collects the AudioCache broadcasts, whose actions share one
        // prefix.
        for (String action : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED CANCELLED SAVED".split(" ")) {
            filter.addAction("com.evritor.remixsoda.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the intent's service and runs until all that follows from it is done. */
    <T extends Service> T start(Intent intent) throws Exception {
        final T service = send(intent);
        run();
        return service;
    }

    /** Hands the intent to onStartCommand, creating the service first if it isn't running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T send(Intent intent) {
        // Flags are always 0; a service met here for the first time was already created by
        // controller, so onCreate runs before onStartCommand.
        return (T) controller(intent).withIntent(intent).startCommand(0, ++startId).get();
    }

    IBinder bind(Intent intent) {
        final ServiceController<? extends Service> controller = controller(intent);
        // The class name is recorded so that stop and run never destroy a bound service; names are
        // only ever added, never removed.
        bound.add(intent.getComponent().getClassName());
        return controller.get().onBind(intent);
    }

    /** As stopService: destroys the service unless it is bound. */
    void stop(Class<? extends Service> serviceClass) {
        // Does nothing for a service that is not running, so stopping twice is harmless.
        if (!bound.contains(serviceClass.getName()) && running.containsKey(serviceClass.getName())) {
            running.remove(serviceClass.getName()).destroy();
        }
    }

    /** The broadcasts collected so far with that action. */
    List<Intent> broadcasts(String action) {
        final List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Until nothing is left: the main looper, the worker threads and the background tasks, then
     * the next started service, then the services that stopped themselves.
     */
    void run() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ServiceController<? extends Service> controller : running.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles intents on its own looper, found through its
                    // mServiceLooper field, which the main looper alone would never run.
                    shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
                }
            }
            // The serial executor runs tasks in order, so once this empty task completes every
            // AsyncTask queued before it has finished.
            final FutureTask<Void> background = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(background);
            background.get();
            // Finished background work may have posted results to the main looper, so the loop
            // starts over before any new service is started.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            // Robolectric records startService calls instead of running them; each one is taken in
            // order and sent, then the loop drains again.
            final Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                send(next);
            } else if (!running.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf()
                    && !bound.contains(controller.get().getClass().getName())
                    && controller.destroy() != null)) {
                // Nothing was started and nothing was removed, so no further work can follow.
                return;
            }
        }
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // The intent gives buildService the service's class, and create runs onCreate
                // once, when the class is first seen.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // A component naming a class absent from the classpath is reported as a bad
                // intent.
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
        }
        return controller;
    }
}
