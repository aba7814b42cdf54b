/*
 * Drives the Audio259393 screen under Robolectric. Host opens the activity and runs the services
 * it starts, and each helper performs one user action and then runs those services, so the service
 * state and the views can be checked right after. ShadowMediaPlayer's media info provider sets the
 * track length, and advancing the main looper's clock advances playback. The list rows used here
 * are Tone A, Tone C and Tone E in that order. The tests check titles, times, button visibility,
 * colour filters, toasts, shared intents and the modes saved in the AudioActivity preferences.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio259393 player screen as the launcher opens it, driven by its buttons, menu and seek
 * bar, with the player service bound and run by {@link Host} (tracks of 500 ms unless a test says).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio259393Test {
    private Host host;
    private Audio259393 activity;

    @Before
    public void open() throws Exception {
        // A fresh Host for every test, so each test starts with a newly opened screen.
        host = new Host();
        host.open(Audio259393.class);
        activity = host.activity();
    }

    @After
    public void close() throws InterruptedException {
        // Runs after every test, including failed ones, to stop what the Host started so it can't
        // affect the next test.
        host.stop();
    }

    private AudioService service() {
        // Read afresh on each call rather than cached in the test, so it still gives the running
        // service after the screen is rebuilt.
        return host.player.get();
    }

    private void tap(int row) throws Exception {
        // getChildAt counts laid-out children, which match list rows only while the list is not
        // scrolled.
        host.list().getChildAt(row).performClick();
        host.runStartedServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) throws Exception {
        // Calls the activity's handler with a RoboMenuItem of that id, without building or showing
        // the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStartedServices();
    }

    private void idleFor(long ms) throws Exception {
        // Moves the looper's clock forward, running the delayed tasks that fall due, such as the
        // time updates and the completion of a 500 ms track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * While playing, the service, the title view and the play/pause pair must agree: pause is
     * shown and play is gone.
     */
    private void assertPlaying(String title) {
        assertTrue(service().isPlaying());
        assertEquals(title, service().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private SharedPreferences settings() {
        // The same preferences file the screen saves its modes to, read here to check the stored
        // enum names.
        return activity.getSharedPreferences("com.midanor.ce.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void titleAndTimesFollowThePlayingTrack() throws Exception {
        // A track of 2:05, so the times have something to show.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        tap(2);
        assertPlaying("Tone E");
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());

        // After 61 s of playback the time reads "1:01"; the seek bar's progress is allowed 1000 ms
        // of slack.
        idleFor(61000);
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61000, seekBar.getProgress(), 1000);

        // A track the player cannot open leaves its error as the title.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset"), new IOException("unreadable"));
        // From Tone E, prev goes to Tone C, whose preparation throws.
        click(R.id.prev);
        assertEquals("Unable to play Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pausePlayNextPreviousAndSeekDriveTheService() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        tap(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertPlaying("Tone A");

        click(R.id.next);
        assertPlaying("Tone C");
        click(R.id.prev);
        assertPlaying("Tone A");

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true); idling lets the posted updates
        // run before the checks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90000, service().getCurrentPosition());
        assertEquals("1:30", text(R.id.time_current));
        assertEquals(90000, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsToastTintAndSaveTheirModes() throws Exception {
        tap(0);
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The play button carries the active colour; both modes start off, in the inactive one.
        Object active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        Object inactive = shuffle.getColorFilter();
        assertNotEquals(active, inactive);
        assertEquals(inactive, repeat.getColorFilter());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        assertEquals("SHUFFLE", settings().getString("PLAYLIST_MODE", null));

        // Each tap moves repeat one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each
        // step shows a toast and saves the new mode.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(modes[i].name(), settings().getString("REPEAT_MODE", null));
            assertEquals(modes[i] == Playlist.RepeatMode.OFF ? inactive : active, repeat.getColorFilter());
        }
        // A fourth tap leaves repeat at ONE_TRACK for the reopen below.
        click(R.id.indicator_repeat);

        // Next time the screen opens with shuffle on and repeat one.
        host.close();
        host.open(Audio259393.class);
        activity = host.activity();
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) activity
                .findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void menuSetsShuffleAndRepeatAndChecksTheSavedModes() throws Exception {
        tap(0);
        // A PopupMenu's menu gives a real Menu to inflate into, since no options menu is shown in
        // the test.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.play)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu is what sets the check marks from the current modes, so it is
        // called again after every change.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("ONE_TRACK", settings().getString("REPEAT_MODE", null));
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextOrRepeatedOrPlaybackStopsAtTheEnd() throws Exception {
        // Tone C lasts 500 ms, so 600 ms lets it end; with repeat off, the next row, Tone E,
        // starts.
        tap(1);
        idleFor(600);
        assertPlaying("Tone E");

        // One tap sets repeat one, so Tone E starts again when it ends.
        click(R.id.indicator_repeat);
        idleFor(600);
        assertPlaying("Tone E");

        // With repeat off again, Tone E, the last track, ends and playback stops with the panel
        // reset.
        menu(R.id.repeat_mode_off);
        idleFor(600);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        tap(1);
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
        // Once stopped, the text comes from the list's current track.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone C", sharedText());
    }

    private String sharedText() {
        // getNextStartedActivity takes the oldest start not yet taken, so each share is read
        // exactly once.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void stopFromTheMenuStopsPlaybackAndClearsThePanel() throws Exception {
        tap(1);
        // Unlike a track that fails to play, which leaves its error as the title, stop also clears
        // the title.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        // Nothing was tapped in this test, so the screen has no current track.
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackAndModesSurviveARotation() throws Exception {
        tap(1);
        click(R.id.indicator_shuffle);
        // recreate destroys and rebuilds the activity as a configuration change does; the service
        // keeps playing, and the new screen has to show its state again.
        host.screen.recreate();
        activity = host.activity();
        // Runs any service start the new screen made before the checks.
        host.runStartedServices();
        assertPlaying("Tone C");
        assertEquals(((ImageView) activity.findViewById(R.id.play)).getColorFilter(),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());

        // Next still reaches the service after the rebuild. With shuffle on the next title isn't
        // fixed, so the title view is compared with the service's current item.
        click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals(service().getCurrentItem().title, text(R.id.track_title));
    }
}
