/*
 * Opens each player screen through Host, reads the track titles from the RecyclerView rows, taps
 * one row and runs the services the tap started. It then checks the AudioService that Host holds:
 * that it is playing, its foreground notification, and the screen's play and pause controls. A new
 * Host is made before every test and stopped after it, so nothing carries into the next test.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both player screens as the launcher opens them: the playlist is listed, a tapped track plays. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;

    @Before
    public void bindPlayer() {
        host = new Host();
    }

    @After
    public void stopServices() throws InterruptedException {
        // Closing the screen unregisters its receivers from the process-wide broadcast manager.
        host.stop();
    }

    /**
     * Reads android.R.id.text1 from each attached child, so the expected lists assume every row is
     * laid out on screen.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    /** Opens the screen, checks its rows, taps row {@code tap} and checks that track plays. */
    private void listAndPlay(Class<? extends Activity> cls, List<String> expected, int tap) throws Exception {
        RecyclerView list = host.open(cls);
        Activity activity = host.activity();
        assertEquals(expected, titles(list));

        list.getChildAt(tap).performClick();
        // Services started by the click do not run by themselves here; Host runs them before the
        // player is inspected.
        host.runStartedServices();

        AudioService service = host.player.get();
        assertTrue(service.isPlaying());
        assertEquals(expected.get(tap), service.getCurrentItem().title);
        // The notification while playing opens this screen, also after the manager expanded the list.
        assertEquals(cls.getName(), shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // While a track plays, pause is shown and play is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        String shown = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        // The shown title only has to contain the track title; the text itself is the failure
        // message.
        assertTrue(shown, shown.contains(expected.get(tap)));
    }

    @Test
    public void audio259393ListsItsTonesAndPlaysTheTappedOne() throws Exception {
        List<String> tones = new ArrayList<>();
        tones.add("Tone A");
        tones.add("Tone C");
        tones.add("Tone E");
        // Row 1 is "Tone C", the track expected to play.
        listAndPlay(Audio259393.class, tones, 1);
    }

    @Test
    public void audio259406ExpandsItsPlaylistFileAndPlaysTheTappedTone() throws Exception {
        List<String> tones = new ArrayList<>();
        tones.add("Low tone");
        tones.add("High tone");
        // These rows come from expanding the screen's playlist entry, so the rows are the tracks
        // inside it, not the entry itself.
        listAndPlay(Audio259406.class, tones, 1);
    }
}
