package com.mivorio.dev230101.app298737;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plays the system's part for the app's services under Robolectric, which only records
 * startService and does not connect bindService by itself. Each service class is created once and
 * kept until it stops itself; bind() lets bindService connect to the real service's binder, and
 * run() hands every started intent to its service's onStartCommand, waiting for an IntentService's
 * worker thread and for the main looper (where local broadcasts and connections are delivered).
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Boolean> bound = new HashMap<>();
    /** Robolectric lists bindService's intents among the started ones; these are not started. */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private int startId;

    ServiceHost() {
        // The support library's broadcast manager is a static singleton that would outlive the test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a service class, created as Android would on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Lets bindService connect to the service's own binder, for an intent naming the service class
     * with no action or with one of the given actions.
     */
    <T extends Service> T bind(Class<T> serviceClass, String... actions) {
        T service = get(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        Intent intent = new Intent(app, serviceClass);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        bindIntents.add(new Intent.FilterComparison(intent));
        for (String action : actions) {
            Intent actionIntent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(actionIntent, component, binder);
            bindIntents.add(new Intent.FilterComparison(actionIntent));
        }
        bound.put(serviceClass, true);
        return service;
    }

    /** Delivers the started intents, and those that they start in turn; returns how many. */
    int run() {
        int delivered = 0;
        idleMain();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            deliver(intent);
            delivered++;
            idleMain();
        }
        return delivered;
    }

    /** Hands one intent to its service, as the system does for startService. */
    void deliver(Intent intent) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = get(serviceClass);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
        }
        if (shadowOf(service).isStoppedBySelf() && !bound.containsKey(serviceClass)) {
            service.onDestroy();
            services.remove(serviceClass);
        }
    }

    /** Records the local broadcasts of the given actions, in the order they are sent. */
    List<Intent> record(String prefix, String... names) {
        List<Intent> broadcasts = new ArrayList<>();
        listen(prefix, names, broadcasts::add);
        return broadcasts;
    }

    /** Records the names (the action less the prefix) of the local broadcasts, in order. */
    List<String> recordNames(String prefix, String... names) {
        List<String> broadcasts = new ArrayList<>();
        listen(prefix, names, intent -> broadcasts.add(intent.getAction().substring(prefix.length())));
        return broadcasts;
    }

    private void listen(String prefix, String[] names, Consumer<Intent> sink) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sink.accept(intent);
            }
        }, filter);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
