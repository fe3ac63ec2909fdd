/*
 * Robolectric test harness around AudioCacheService. The constructor registers a local receiver
 * for every AudioCache broadcast before it creates the service and starts it with START, then
 * binds to reach the instance. Tests send further commands through startCommand and call await,
 * which drives started services and the main looper until a condition holds or a named broadcast
 * arrives. Received broadcasts queue in a list that the receiver fills and await(String) drains,
 * so each broadcast is returned once. close destroys the service and unregisters the receiver.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part in the tests: starts AudioCacheService with START and binds to it, hands
 * each Intent started since to the service it names, runs the main looper and keeps the service's
 * local broadcasts.
 */
class Host {

    static final String EXTRA = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.extra.";
    /**
     * Command actions add "action." to this prefix and broadcast actions add "broadcast.".
     */
    private static final String AUDIO_CACHE = "com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds.AudioCache.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    /**
     * Kept in arrival order, so a search by name finds the oldest match first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            broadcasts.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    Host() {
        final IntentFilter filter = new IntentFilter();
        for (final String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent during create and START are
        // not lost.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Flags 0 and start id 1; startCommand passes the same values.
        controller = Robolectric.buildService(AudioCacheService.class, command("START")).create().startCommand(0, 1);
        // The cast is unchecked, hence the suppression on the constructor.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    static Intent command(final String action) {
        return new Intent(AUDIO_CACHE + "action." + action);
    }

    void startCommand(final Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Runs the services started so far and the main looper until the condition holds.
     */
    void await(final BooleanSupplier condition) throws Exception {
        // A thousand tries with 10 ms sleeps allows roughly ten seconds before the timeout.
        for (int tries = 0; tries < 1000; ++tries) {
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                // Each started Intent gets a new service instance built from its component's class
                // name, so it must be an explicit Intent.
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                        .create().startCommand(0, 1);
            }
            // Running the queued main-looper tasks is what delivers local broadcasts to the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * The first AudioCache broadcast of that name not taken yet.
     */
    Intent await(final String name) throws Exception {
        // A one-element array, because the anonymous class can only capture effectively final
        // locals.
        final Intent[] found = new Intent[1];
        await(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (final Intent intent : broadcasts) {
                    if (intent.getAction().equals(AUDIO_CACHE + "broadcast." + name)) {
                        // Removing while iterating causes no failure here because the method
                        // returns right after the removal.
                        broadcasts.remove(intent);
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    void close() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }
}
