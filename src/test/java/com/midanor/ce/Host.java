/*
 * Stands in for the Android host during screen tests. The constructor gives every media source a
 * 500 ms duration, builds one player service, and registers that service's binder so that every
 * bindService for it returns it. It also listens for the answers of both screens' playlist
 * managers. runStartedServices repeatedly idles the main looper and takes the next started-service
 * intent: player intents go to the single player controller, and any other intent builds that
 * IntentService and waits until a new answer arrives. A test opens screens with open, acts through
 * pick, and ends with stop.
 */
package com.midanor.ce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for services as Android would: binds the player service the screens bind,
 * and runs each service a screen starts with the intent it was given. It also opens screens as
 * the launcher does and picks their context-menu entries.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller is shared by every screen, so all screens bind and start the same service
     * instance.
     */
    final ServiceController<AudioService> player;
    /** The screen last opened, closed by {@link #stop()}; null when none is open. */
    ActivityController<? extends Activity> screen;
    /**
     * Kept only so that stop() can destroy every manager that was built.
     */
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
        // Registering the binder for this component is what makes the screens' bindService calls
        // reach the player built above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio259393", "Audio259406"}) {
            for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // For example, Audio259393 with PLAYLIST_LOADED gives
                // com.midanor.ce.Audio259393.PlaylistManager.broadcast.PLAYLIST_LOADED.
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
            // Player intents reuse the one controller with the new intent; the start ID is always
            // 1.
            if (cls == AudioService.class) {
                player.withIntent(next).startCommand(0, 1);
                continue;
            }
            // Counting answers beforehand lets the loop wait for exactly one new broadcast. It
            // idles the main looper so that LocalBroadcastManager delivers it, and fails if no
            // answer arrives within 10 s.
            int before = answers.size();
            managers.add(Robolectric.buildService(cls.asSubclass(IntentService.class), next).create().startCommand(0, 1));
            for (long end = System.currentTimeMillis() + 10000; answers.size() == before; Thread.sleep(10)) {
                assertTrue("no answer to " + next.getAction(), System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** The open screen's activity. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T activity() {
        // The caller chooses T; if it does not match the open activity, a ClassCastException is
        // thrown where the result is used.
        return (T) screen.get();
    }

    /** Opens the screen as the launcher does, runs the services it starts and lays out its list. */
    RecyclerView open(Class<? extends Activity> cls) throws Exception {
        // setup() takes the activity through create, start and resume before the services it
        // started are run.
        screen = Robolectric.buildActivity(cls).setup();
        runStartedServices();
        return list();
    }

    /** The open screen's list, laid out on a 480x800 screen. */
    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Exact 480x800 measure and layout create the row views, which pick reaches through
        // getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    static void pick(RecyclerView list, int row, int titleId) {
        // row is a child index among the laid-out views, so it must be visible on the 800-pixel
        // screen.
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = list.getContext().getString(titleId);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            // Entries are compared by their text, as the menu's adapter shows them; after the
            // click the looper is idled so that the choice's posted work runs.
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Closes the open screen, if any. */
    void close() {
        if (screen != null) {
            // Runs the lifecycle down in the order Android uses when a screen is finished.
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    private Intent nextStartedService() {
        // Idling first lets tasks posted on the main looper start their services before the queue
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Closes the screen, waits for the managers' saves, then ends the services and stops listening. */
    void stop() throws InterruptedException {
        close();
        // Polls for up to 10 s while either manager still reports loading or saving, so that a
        // save begun by closing the screen ends before the services are destroyed; after the time
        // limit it goes on silently.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (Audio259393_PlaylistManager.isLoading(app) || Audio259393_PlaylistManager.isSaving(app)
                || Audio259406_PlaylistManager.isLoading(app) || Audio259406_PlaylistManager.isSaving(app)); ) {
            Thread.sleep(10);
        }
        for (ServiceController<?> c : managers) {
            c.destroy();
        }
        player.destroy();
        // Unregistering stops this Host's receiver from collecting answers after the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }
}
