package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Both player screens as the launcher opens them: the playlist is listed, a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> managers = new ArrayList<>();
    private ServiceController<AudioService> player;
    private ActivityController<? extends Activity> screen;
    private final List<String> answers = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction());
        }
    };

    @Before
    public void bindPlayer() {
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

    @After
    public void stopServices() throws InterruptedException {
        // A manager may still be saving what it expanded; it finishes before the next test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (Audio259393_PlaylistManager.isLoading(app) || Audio259393_PlaylistManager.isSaving(app)
                || Audio259406_PlaylistManager.isLoading(app) || Audio259406_PlaylistManager.isSaving(app)); ) {
            Thread.sleep(10);
        }
        // Closing the screen unregisters its receivers from the process-wide broadcast manager.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> c : managers) {
            c.destroy();
        }
        player.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    /**
     * Hands the services what the screen started, as Android would, until nothing is left; a
     * playlist manager's job counts as done once the manager has broadcast its answer.
     */
    private void runStartedServices() throws Exception {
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

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Opens the screen, checks its rows, taps row {@code tap} and checks that track plays. */
    private void listAndPlay(Class<? extends Activity> cls, List<String> expected, int tap) throws Exception {
        screen = Robolectric.buildActivity(cls).setup();
        Activity activity = screen.get();
        runStartedServices();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(expected, titles(list));

        list.getChildAt(tap).performClick();
        runStartedServices();

        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals(expected.get(tap), service.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        String shown = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertTrue(shown, shown.contains(expected.get(tap)));
    }

    @Test
    public void audio259393ListsItsTonesAndPlaysTheTappedOne() throws Exception {
        List<String> tones = new ArrayList<>();
        tones.add("Tone A");
        tones.add("Tone C");
        tones.add("Tone E");
        listAndPlay(Audio259393.class, tones, 1);
    }

    @Test
    public void audio259406ExpandsItsPlaylistFileAndPlaysTheTappedTone() throws Exception {
        List<String> tones = new ArrayList<>();
        tones.add("Low tone");
        tones.add("High tone");
        listAndPlay(Audio259406.class, tones, 1);
    }
}
