package com.midanor.ce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for services as Android would: binds the player service the screens bind,
 * and runs each service a screen starts with the intent it was given.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    private final List<ServiceController<?>> managers = new ArrayList<>();
    /** The actions the playlist managers have answered with, in order. */
    final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };

    Host() {
        // Every track the player opens is a half-second sound that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio259393", "Audio259406"}) {
            for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.midanor.ce." + screen + ".PlaylistManager.broadcast." + answer);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    /**
     * Hands the services what was started, until nothing is left; a playlist manager's job counts
     * as done once the manager has broadcast its answer.
     */
    void runStartedServices() throws Exception {
        for (Intent next; (next = nextStartedService()) != null; ) {
            Class<?> cls = Class.forName(next.getComponent().getClassName());
            if (cls == AudioService.class) {
                player.withIntent(next).startCommand(0, 1);
                continue;
            }
            int before = answers.size();
            managers.add(Robolectric.buildService(cls.asSubclass(IntentService.class), next).create().startCommand(0, 1));
            for (long end = System.currentTimeMillis() + 10000; answers.size() == before; Thread.sleep(10)) {
                assertTrue("no answer to " + next.getAction(), System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private Intent nextStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Waits for the managers' saves, then ends the services and stops listening. */
    void stop() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (Audio259393_PlaylistManager.isLoading(app) || Audio259393_PlaylistManager.isSaving(app)
                || Audio259406_PlaylistManager.isLoading(app) || Audio259406_PlaylistManager.isSaving(app)); ) {
            Thread.sleep(10);
        }
        for (ServiceController<?> c : managers) {
            c.destroy();
        }
        player.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }
}
