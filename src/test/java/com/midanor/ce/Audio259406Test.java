/*
 * Drives Audio259406 under Robolectric through a Host that opens and closes the screen, holds the
 * player and runs the services the code under test has started. Each interaction helper (click,
 * select, send) ends by running those started services, so the player acts and its broadcasts
 * reach the screen before the test asserts. idle moves the main looper clock forward for timed
 * effects such as the ticking current time, the blinking pause display and track ends. Helpers
 * read views from activity and the player from host.player, so open must run before any of them,
 * and activity must be read again after a recreate.
 */
package com.midanor.ce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio259406 as the launcher opens it: its controls, menu and playlist, with the player bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio259406Test {
    /**
     * Built fresh for every test in bindPlayer and stopped in closeScreen, so no test sees
     * another's screen or player.
     */
    private Host host;
    /**
     * Null until open runs; each open and each recreate yields a new screen instance, so the field
     * is refreshed from host every time.
     */
    private Audio259406 activity;

    @Before
    public void bindPlayer() {
        host = new Host();
    }

    @After
    public void closeScreen() throws InterruptedException {
        host.stop();
    }

    /** Every track from now on lasts 2:05, so times show. */
    private static void longTracks() {
        // The provider applies to every source set from now on; MediaInfo(125000, 0) means a
        // duration of 125000 ms, and 125 s is 2 min 5 s, shown as 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    private void open() throws Exception {
        host.open(Audio259406.class);
        activity = host.activity();
    }

    /** Closes the screen and runs the save its stop starts. */
    private void close() throws Exception {
        host.close();
        host.runStartedServices();
    }

    private void click(int id) throws Exception {
        // performClick runs the button's listener as a tap would; the started services are then
        // run so the player has acted before the caller checks anything.
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    private boolean select(int id) throws Exception {
        // A RoboMenuItem carries only the id, which is all onOptionsItemSelected dispatches on;
        // the result tells whether the screen handled the item.
        boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStartedServices();
        return handled;
    }

    /** Sends the player one of its own intents, as its notification or another screen would. */
    private void send(String action, int track) throws Exception {
        // The intent names AudioService explicitly and carries the track index; tests pass -1
        // where no particular track is meant.
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, track));
        host.runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private AudioService service() {
        return host.player.get();
    }

    /** True when the button has the tint of a selected control (the play button's). */
    private boolean selected(int id) {
        // Relies on ColorFilter equality: the play button serves as the reference for the selected
        // tint, so a match means the control is drawn as selected.
        return ((ImageButton) activity.findViewById(R.id.play)).getColorFilter()
                .equals(((ImageButton) activity.findViewById(id)).getColorFilter());
    }

    private int repeatIcon() {
        // getCreatedFromResId returns the resource the drawable was inflated from, so the icon can
        // be compared against R.drawable ids.
        return shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs every task due by then; idle(0) runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String shared() {
        // Takes the next activity the screen started; it fails with a NullPointerException if
        // share started nothing.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void titleTimesAndButtonsFollowTheServiceBroadcasts() throws Exception {
        longTracks();
        open();
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Playback is started through a service intent rather than a button, so everything checked
        // below reaches the screen only through the service's broadcasts.
        send(AudioService.ACTION_PLAY, 1);
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        // Seeking the service directly and idling once lets the position update land; 61000 ms
        // shows as 1:01, and the seekbar's progress is also in milliseconds.
        service().seekTo(61000);
        idle(0);
        assertEquals("1:01", text(R.id.time_current));
        assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());

        // Paused: play comes back and the time blinks.
        send(AudioService.ACTION_PAUSE, -1);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // Right after the pause the time is hidden; one BlinkController interval later it shows
        // again.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(BlinkController.INTERVAL_MILLIS);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        send(AudioService.ACTION_PLAY, -1);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // One more second of playback moves 1:01 to 1:02, which proves that the time ticks again
        // after the resume.
        idle(1000);
        assertEquals("1:02", text(R.id.time_current));

        send(AudioService.ACTION_STOP, -1);
        // After a stop the title is empty, not the "No track" shown on a fresh screen.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // A track the player cannot open: its error stays as the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        send(AudioService.ACTION_PLAY, 0);
        assertEquals("Unable to play Low tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void buttonsPausePlayMoveAndSeek() throws Exception {
        longTracks();
        open();
        Playlist playlist = service().getPlaylist();
        // While nothing plays, next only moves the cursor, and play starts there.
        click(R.id.next);
        assertTrue(service().isStopped());
        assertEquals(1, playlist.getCurrentIndex());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("High tone", service().getCurrentItem().title);

        // Three seconds of playback before the pause, so that resuming can be told apart from a
        // restart at 0.
        idle(3000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resumed where it was, not started again.
        assertTrue(service().getCurrentPosition() >= 3000);

        // prev from the second track goes back to the first, and playback keeps running.
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("High tone", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 61000 would (fromUser true); idle(0) lets the
        // screen's update of the time run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        idle(0);
        assertEquals(61000, service().getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsToastTintAndAreKeptForNextTime() throws Exception {
        open();
        // Each click flips shuffle, toasts the new state and tints the button like play while
        // shuffle is on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(selected(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(selected(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());

        // Repeat cycles off, current song, all songs, off.
        assertFalse(selected(R.id.indicator_repeat));
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        // Each index pairs a click with its toast, mode and icon: the button is tinted for
        // ONE_TRACK and ALL_TRACKS only (i < 2), and both ALL_TRACKS and OFF use the plain repeat
        // icon.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(icons[i], repeatIcon());
            assertEquals(i < 2, selected(R.id.indicator_repeat));
        }

        // Leaves shuffle on and repeat on ONE_TRACK, then closes so the save runs, and reopens to
        // check that both come back.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        close();
        open();
        assertTrue(selected(R.id.indicator_shuffle));
        assertTrue(selected(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // Reads the playlist's fields directly, so the restored values are checked as stored and
        // not only as shown.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylist().mode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
    }

    @Test
    public void shuffleAndRepeatFromTheMenuCheckTheirItem() throws Exception {
        open();
        // The toolbar holds the options menu the screen made and prepared.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // A fresh screen checks the off entries of both groups.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        // Picking one entry of a group unchecks the other, and the indicators follow the menu as
        // they follow the buttons.
        pick(menu, R.id.shuffle_mode_on);
        pick(menu, R.id.repeat_mode_single);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(selected(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());

        pick(menu, R.id.shuffle_mode_off);
        pick(menu, R.id.repeat_mode_all);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /** Picks the menu entry, then lets the menu be prepared again, as the next opening does. */
    private void pick(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        // invalidateOptionsMenu only queues the menu's preparation; idle(0) runs it so the checked
        // states are current before the asserts.
        activity.invalidateOptionsMenu();
        idle(0);
    }

    @Test
    public void anEndedTrackIsFollowedByTheNextOrByItselfOrPlaybackStops() throws Exception {
        open();
        // Default media info is used here: after 600 ms of idling the first track has ended and
        // the second plays, as its title shows.
        click(R.id.play);
        idle(600);
        assertTrue(service().isPlaying());
        assertEquals("High tone", text(R.id.track_title));

        // One click sets ONE_TRACK, so after another 600 ms the same track is playing again.
        click(R.id.indicator_repeat);
        idle(600);
        assertTrue(service().isPlaying());
        assertEquals("High tone", text(R.id.track_title));

        // Two more clicks go through ALL_TRACKS to OFF; the last track's end then stops playback
        // and resets the time to 0:00.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        idle(600);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        assertTrue(select(R.id.share));
        // Nothing plays yet: the playlist's current track.
        assertEquals("Listening to Low tone", shared());
        // play then next makes track 1 the playing one, and share follows it.
        click(R.id.play);
        click(R.id.next);
        select(R.id.share);
        assertEquals("Listening to High tone", shared());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() throws Exception {
        open();
        click(R.id.play);
        // select returns true only when the screen handled the stop entry.
        assertTrue(select(R.id.stop));
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        open();
        // With nothing playing yet, the toast says there is no current track.
        assertTrue(select(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistIsExpandedAndSavedFirstThenLoadedAndRefreshExpandsAgain() throws Exception {
        open();
        // On a first open no saved list is found, so the list is expanded; subList ignores any
        // answers that follow these two.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), answers().subList(0, 2));
        assertEquals(2, service().getPlaylist().size());
        // The save can finish later than open, so waitForSave polls until PLAYLIST_SAVED arrives
        // before the file is looked for.
        waitForSave();
        assertTrue(host.app.getFileStreamPath("Audio259406_playlist.json").exists());

        close();
        // Clearing the answers makes the next list hold only what the second open produced.
        host.answers.clear();
        open();
        // The saved file is fresh: loaded, not expanded, and written back.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), answers());
        assertEquals(2, service().getPlaylist().size());

        // Refresh turns its entry into a spinner until the list is expanded again.
        host.answers.clear();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, its menu entry holds an action view, the spinner; running the
        // started services finishes the expansion and removes it.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertNotNull(refresh.getActionView());
        host.runStartedServices();
        assertNull(refresh.getActionView());
        waitForSave();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), answers());

        // A refresh while the last track plays keeps that track current, so its end ends the list.
        click(R.id.next);
        click(R.id.play);
        select(R.id.refresh);
        waitForSave();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        idle(600);
        assertTrue(service().isStopped());
    }

    @Test
    public void stateSurvivesARotation() throws Exception {
        longTracks();
        open();
        click(R.id.next);
        click(R.id.play);
        click(R.id.pause);
        click(R.id.indicator_shuffle);

        // recreate replaces the activity, so the field is re-read, and the started services run so
        // the new screen receives the player's state.
        host.screen.recreate();
        activity = host.activity();
        host.runStartedServices();
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        assertTrue(selected(R.id.indicator_shuffle));
        assertTrue(service().isPaused());

        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("High tone", service().getCurrentItem().title);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    /** The managers' answers so far, without their common prefix. */
    private List<String> answers() {
        List<String> list = new ArrayList<>();
        for (String answer : host.answers) {
            // indexOf finds "broadcast." and adding its length, 10, keeps the name after it; an
            // answer without that text gives -1 and keeps everything from index 9.
            list.add(answer.substring(answer.indexOf("broadcast.") + 10));
        }
        return list;
    }

    private void waitForSave() throws InterruptedException {
        // Polls every 10 ms, running the main looper each round, until the latest answer ends with
        // PLAYLIST_SAVED, and fails after 10 s; an empty answers list throws
        // IndexOutOfBoundsException instead.
        for (long end = System.currentTimeMillis() + 10000; !host.answers.get(host.answers.size() - 1).endsWith("PLAYLIST_SAVED");
                Thread.sleep(10)) {
            assertTrue("no save", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
