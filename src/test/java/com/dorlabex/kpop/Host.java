package com.dorlabex.kpop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part under Robolectric, for the start and the tests: it creates the app's services,
 * binds the bound ones, delivers the intents the app starts them with (running an IntentService's
 * worker to the end), destroys the services that stop, and idles the main looper. AsyncTasks run
 * at once on the calling thread.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; service() creates it on first use and destroy() removes
     * it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric also lists bound intents as started; the system does not start them. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * Start ids are handed out from 1 upward across all services, as the system numbers starts.
     */
    private int startId;

    /** A new process: the app's process-wide registries start empty. */
    Host() {
        // Both registries are static, so without this reset one test's receivers and caches would
        // reach the next test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // AsyncTasks then finish before the call that started them returns, with no executor to
        // drain.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bind(new Intent("com.dorlabex.kpop.audio.action.START", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (null == controller) {
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Lets bindService with this intent reach the service, as the system would. */
    void bind(Intent intent) {
        Service service = service(serviceClass(intent));
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Hands the intent to its service, as the system does. A service that stops itself there is
     * destroyed at once, dropping the intents it had queued, and its worker is left to end.
     */
    Service deliver(Intent intent) {
        Service service = service(serviceClass(intent));
        service.onStartCommand(intent, 0, ++startId);
        // Ids start at 1, so 0 means a stop that named no start; an IntentService's stop after an
        // intent carries that intent's id and is handled in start().
        if (shadowOf(service).isStoppedBySelf() && 0 == shadowOf(service).getStopSelfId()) {
            destroy(service);
        }
        return service;
    }

    private void destroy(Service service) {
        running.remove(service.getClass()).destroy();
        if (service instanceof IntentService) {
            try {
                // Destroying quits the worker's looper; the join, up to 10 s, lets its current
                // intent end before the test goes on.
                worker(service).getThread().join(10000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Looper worker(Service service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers the intents to their service together, then runs its worker to the end. */
    Host start(Intent... intents) {
        Service service = null;
        for (Intent intent : intents) {
            service = deliver(intent);
        }
        // A service destroyed during delivery is no longer running, and its worker is not idled.
        if (service instanceof IntentService && running.get(service.getClass()) != null) {
            shadowOf(worker(service)).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                destroy(service);
            }
        }
        // Broadcasts and callbacks the worker posted to the main thread reach their receivers
        // here.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Runs every service intent the app has started, and what those start, until none is left. */
    Host settle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            // Bound intents also show up as started, and starting them would run a start the
            // system never makes.
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
        }
        return this;
    }
}
