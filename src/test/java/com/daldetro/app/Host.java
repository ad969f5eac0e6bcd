/*
 * Gives tests a small runtime for the app's services. Each service class is created once through
 * Robolectric and kept in a map until destroyed. Start intents go straight to onStartCommand with
 * rising start ids, and a local broadcast receiver stores matching intents in a list. The await
 * methods loop every 5 ms for up to 10 seconds, each time idling the main looper and starting any
 * service the code asked to start, so work posted back to the main thread gets delivered. Awaited
 * broadcasts are removed as they are taken, so repeated awaits on one action see them in arrival
 * order.
 */
package com.daldetro.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.Map;

/**
 * Plays Android for the tests: runs the services that the code starts, one instance a class, and
 * collects the local broadcasts of the given actions.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches only if all its categories are in the filter, so adding
        // CATEGORY_DEFAULT lets intents carrying it through as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // LocalBroadcastManager delivers on the main looper, which pump idles, so intents
                // land in this list during a pump.
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        // First use builds and creates the service; later calls return the same instance until
        // destroy removes it.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    /**
     * The service as a bound client gets it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(final Class<T> type) {
        // Calls onBind directly; the binder returned must be a ServiceBinder or the cast fails.
        return ((ServiceBinder<T>) service(type).onBind(new Intent(app, type))).getService();
    }

    /**
     * An intent that starts AudioCacheService with one of its actions.
     */
    Intent cacheAction(final String name) {
        return new Intent("com.example.app.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    void start(final Intent intent) {
        try {
            // The service class is taken from the intent's explicit component; a class that cannot
            // be found fails the test as an AssertionError.
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and a new start id on every call, counting up across all services.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void destroy(final Class<? extends Service> type) {
        final ServiceController<? extends Service> controller = services.remove(type);
        // After destroy, a later service() call builds a fresh instance.
        if (controller != null) controller.destroy();
    }

    void close() {
        // Copies the keys first because destroy removes entries from the map being looped over.
        for (Class<? extends Service> type : new ArrayList<>(services.keySet())) destroy(type);
    }

    /**
     * Delivers what is posted to the main thread and starts the services asked for meanwhile.
     */
    void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric queues services started through the context instead of running them; this
        // drains that queue, then idles again for what they posted.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) start(next);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the next broadcast of the action and takes it from those received.
     */
    Intent await(final String action) {
        // Ten seconds of wall time; each pass pumps, scans received in arrival order, then sleeps
        // 5 ms.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                final Intent intent = it.next();
                if (action.equals(intent.getAction())) {
                    it.remove();
                    return intent;
                }
            }
            sleep();
        }
        fail("No broadcast " + action);
        // Never reached, since fail throws.
        return null;
    }

    boolean hasReceived(final String action) {
        for (Intent intent : received) if (action.equals(intent.getAction())) return true;
        return false;
    }

    /**
     * Waits until the condition holds.
     */
    void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so one already true returns at once
            // without pumping.
            if (System.currentTimeMillis() > end) fail("Condition not met");
            pump();
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
