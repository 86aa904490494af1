package com.belvidex.songs.lasthits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part for the app under Robolectric: starts the launcher activity, creates the services
 * that the app starts and binds, delivers their intents, hands over their binders, and runs the
 * loopers and background tasks until all is quiet.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Last start id given to each service, counted from 1
     */
    private final Map<Service, Integer> startIds = new HashMap<>();
    private final Intent cacheIntent;
    /**
     * AsyncTasks handed over but not yet finished; run() waits while this is above 0
     */
    private final AtomicInteger pendingTasks = new AtomicInteger();
    ActivityController<? extends Activity> controller;

    Host() {
        //AsyncTasks run one after another, as AsyncTask.execute runs them, on a thread that tells when it is done
        final ExecutorService taskThread = Executors.newSingleThreadExecutor();
        // One thread keeps the tasks in submission order
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            pendingTasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    command.run();
                } finally {
                    // In finally, so a task that throws still lets run() end
                    pendingTasks.decrementAndGet();
                }
            });
        });
        //The player and the cache are bound by the screen; the player is the default for its binds
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent()));
        cacheIntent = new Intent(app, AudioCacheService.class);
        // Keyed by this intent; deliver() skips it by the same filterEquals test
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Opens the app as the launcher does: the activity of the manifest's launcher intent.
     */
    Audio505412 launch() throws ClassNotFoundException {
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(activityClass, launchIntent).setup();
        run();
        return (Audio505412) controller.get();
    }

    /**
     * Delivers started services' intents and runs every looper and background task until none has work.
     */
    void run() {
        // Tasks and loopers can post more work, so rounds repeat until one finds nothing to do;
        // after 200 busy rounds the app is taken as never idle
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                deliver(intent);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                }
            }
            // Tasks may post to loopers, so a busy round always leads to another
            while (pendingTasks.get() > 0) {
                busy = true;
                Thread.yield();
            }
            busy |= destroyStoppedIntentServices();
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("The app never became idle");
    }

    private void deliver(Intent intent) {
        if (intent.filterEquals(cacheIntent)) {
            return; //Robolectric lists the cache's bind among the started services
        }
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            // Ids run 1, 2, 3… per service, as stopSelf(int) compares them
            int startId = startIds.getOrDefault(service, 0) + 1;
            startIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    //As Android does, an IntentService that stopped itself after its last intent is destroyed
    private boolean destroyStoppedIntentServices() {
        for (Service service : services.values()) {
            ShadowService shadow = shadowOf(service);
            // Destroyed only if stopSelf named the latest start id, i.e. no intent came after it
            if (service instanceof IntentService && shadow.isStoppedBySelf()
                    && shadow.getStopSelfId() == startIds.getOrDefault(service, 0)) {
                // Changing the map while iterating it is safe only because the loop returns at
                // once; run() calls again for the others
                services.values().remove(service);
                service.onDestroy();
                return true;
            }
        }
        return false;
    }
}
