package com.midanor.ce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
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
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound from each screen's context menu, through its permission results. */
@RunWith(RobolectricTestRunner.class)
public class SetAsSoundScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> screen;
    private ServiceController<AudioService> player;
    private final List<ServiceController<?>> managers = new ArrayList<>();

    @Before
    public void bindPlayerAndMountStorage() {
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        for (ServiceController<?> manager : managers) {
            manager.destroy();
        }
        player.destroy();
    }

    /** Opens the screen and runs the playlist manager it starts until its rows are laid out. */
    private RecyclerView open(Class<? extends Activity> cls) throws Exception {
        screen = Robolectric.buildActivity(cls).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        for (long end = System.currentTimeMillis() + 10000; list.getChildCount() == 0; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no rows");
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Class<?> manager = Class.forName(next.getComponent().getClassName());
                managers.add(Robolectric.buildService(manager.asSubclass(Service.class), next).create().startCommand(0, 1));
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        return list;
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void pick(RecyclerView list, int row, int titleId) {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        String title = app.getString(titleId);
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(menu.getListView().getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Allows or denies the app's write-settings access, as the system settings screen does. */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request that the screen made with the given code. */
    private void answerStorageRequest(int requestCode, boolean granted) {
        ShadowActivity shadow = shadowOf(screen.get());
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
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (SetRingtoneService.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void audio259393SetsRingtoneAfterWriteSettingsAndStorageAreGranted() throws Exception {
        SetRingtoneServiceTest.MediaRows media = SetRingtoneServiceTest.registerMediaStore();
        allowWriteSettings(false);
        RecyclerView list = open(Audio259393.class);
        pick(list, 1, R.string.audio_context_menu_ringtone);

        // The screen explains, then opens the system's write-settings page.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        shadowOf(screen.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);

        answerStorageRequest(1, true);
        assertEquals("com.midanor.ce.SetRingtoneService.RINGTONE_SET",
                SetRingtoneServiceTest.runService(startedRingtoneService()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_c.wav"), SetRingtoneServiceTest.defaultSoundFile(media, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void audio259406SetsNotificationOnceStorageIsGranted() throws Exception {
        SetRingtoneServiceTest.MediaRows media = SetRingtoneServiceTest.registerMediaStore();
        RecyclerView list = open(Audio259406.class);
        // A denied request sets nothing; the next pick asks again.
        pick(list, 0, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(2, false);
        assertNull(startedRingtoneService());

        pick(list, 0, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(2, true);
        assertEquals("com.midanor.ce.SetRingtoneService.RINGTONE_SET",
                SetRingtoneServiceTest.runService(startedRingtoneService()));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_low.wav"), SetRingtoneServiceTest.defaultSoundFile(media, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void audio259393RefusesWithAToast() throws Exception {
        RecyclerView list = open(Audio259393.class);
        // A phone that goes while the storage request is open: no ringtone.
        pick(list, 0, R.string.audio_context_menu_ringtone);
        shadowOf((TelephonyManager) screen.get().getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(1, true);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(list, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The placeholder playlist holds no stream, so one of its tracks is made one.
        ((PlaylistAdapter) list.getAdapter()).getItem(2).type = AudioItem.Type.STREAM;
        pick(list, 2, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }
}
