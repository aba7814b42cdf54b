package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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

    @Before
    public void bindPlayer() {
        // Every track the player opens is a half-second sound that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    @After
    public void stopServices() {
        // Closing the screen unregisters its receivers from the process-wide broadcast manager.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> c : managers) {
            c.destroy();
        }
        player.destroy();
    }

    /** Hands the services what the screen started, as Android would, until nothing is left. */
    private void runStartedServices() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                boolean busy = Audio259406_PlaylistManager.isLoading(app) || Audio259406_PlaylistManager.isExpanding(app);
                if (!busy) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (shadowOf(app).peekNextStartedService() == null) {
                        return;
                    }
                }
                continue;
            }
            String cls = next.getComponent().getClassName();
            if (cls.equals(AudioService.class.getName())) {
                player.withIntent(next).startCommand(0, 1);
            } else if (cls.equals(Audio259406_PlaylistManager.class.getName())) {
                managers.add(Robolectric.buildService(Audio259406_PlaylistManager.class, next).create().startCommand(0, 1));
            } else if (cls.equals(Audio259393_PlaylistManager.class.getName())) {
                managers.add(Robolectric.buildService(Audio259393_PlaylistManager.class, next).create().startCommand(0, 1));
            }
        }
        throw new AssertionError("services still busy");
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
