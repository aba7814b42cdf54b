/*
 * Drives "set as sound" from each screen's context menu. Host opens the screen and picks a menu
 * entry on a row. The test then answers the write-settings and storage prompts the screen raises,
 * runs the SetRingtoneService intent the screen started, and checks the broadcast action and the
 * file that the default sound now names. The media store comes from
 * SetRingtoneServiceTest.registerMediaStore, storage state from ShadowEnvironment, and
 * write-settings access from the AppOpsManager shadow. The storage requests are expected with code
 * 1 from Audio259393 and code 2 from Audio259406.
 */
package com.midanor.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Setting a track as a sound from each screen's context menu, through its permission results. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void bindPlayerAndMountStorage() {
        host = new Host();
        // Storage is mounted before each test. The refusal test unmounts it, then mounts it again
        // before its next pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeScreen() throws InterruptedException {
        host.stop();
    }

    /** Allows or denies the app's write-settings access, as the system settings screen does. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies access for this app's uid and package; MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request that the screen made with the given code. */
    private void answerStorageRequest(int requestCode, boolean granted) {
        // Checks the request code, then takes the permission intent the activity started and
        // asserts that it asks only for external-storage write. On a grant, the app shadow also
        // holds the permission, so later checks agree with the result. Idling the main looper
        // afterwards lets the screen react, by starting the service or showing a toast, before the
        // caller asserts.
        ShadowActivity shadow = shadowOf(host.screen.get());
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        if (granted) {
            shadowOf(app).grantPermissions(names);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SetRingtoneService intent the screen started, or null when it started none. */
    private Intent startedRingtoneService() {
        // Drains the started-service queue and discards other services on the way. A later call
        // therefore sees only intents started after this one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void audio259393SetsRingtoneAfterWriteSettingsAndStorageAreGranted() throws Exception {
        // The media store is registered before the screen opens, so the insert made when the sound
        // is set lands in media.
        SetRingtoneServiceTest.MediaRows media = SetRingtoneServiceTest.registerMediaStore();
        // Denying write-settings first makes the screen show its explanation dialog before any
        // storage request.
        allowWriteSettings(false);
        RecyclerView list = host.open(Audio259393.class);
        Host.pick(list, 1, R.string.audio_context_menu_ringtone);

        // The screen explains, then opens the system's write-settings page.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Access is granted before the settings result is delivered, so the screen finds it
        // allowed when it comes back.
        ShadowActivity.IntentForResult settings = shadowOf(host.screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        shadowOf(host.screen.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);

        answerStorageRequest(1, true);
        assertEquals("com.midanor.ce.SetRingtoneService.RINGTONE_SET",
                SetRingtoneServiceTest.runService(startedRingtoneService()));
        // Row 1 is tone_c.wav, copied into the public ringtones folder under its own name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_c.wav"), SetRingtoneServiceTest.defaultSoundFile(media, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void audio259406SetsNotificationOnceStorageIsGranted() throws Exception {
        SetRingtoneServiceTest.MediaRows media = SetRingtoneServiceTest.registerMediaStore();
        // No write-settings step on this screen: the storage request follows the pick directly.
        RecyclerView list = host.open(Audio259406.class);
        // A denied request sets nothing; the next pick asks again.
        Host.pick(list, 0, R.string.audio_context_menu_notification_sound);
        // A denied storage result starts no service. The second pick raises the same request code
        // again.
        answerStorageRequest(2, false);
        assertNull(startedRingtoneService());

        Host.pick(list, 0, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(2, true);
        assertEquals("com.midanor.ce.SetRingtoneService.RINGTONE_SET",
                SetRingtoneServiceTest.runService(startedRingtoneService()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_low.wav"), SetRingtoneServiceTest.defaultSoundFile(media, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void audio259393RefusesWithAToast() throws Exception {
        RecyclerView list = host.open(Audio259393.class);
        // A phone that goes while the storage request is open: no ringtone.
        Host.pick(list, 0, R.string.audio_context_menu_ringtone);
        // The phone type changes after the pick but before the storage answer, so the check that
        // shows the toast runs on the answer.
        shadowOf((TelephonyManager) host.screen.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(1, true);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm pick fails at once with a toast naming the sound type;
        // no permission answer is needed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Host.pick(list, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The placeholder playlist holds no stream, so one of its tracks is made one.
        ((PlaylistAdapter) list.getAdapter()).getItem(2).type = AudioItem.Type.STREAM;
        Host.pick(list, 2, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Checked last, so all three refusals together started no SetRingtoneService.
        assertNull(startedRingtoneService());
    }
}
