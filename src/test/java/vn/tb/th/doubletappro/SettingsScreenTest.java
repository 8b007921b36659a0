/*
 * Robolectric tests of SettingsFragment inside SettingsActivity, each run with ENABLE stored as 1.
 * A test builds the activity with start and keeps the controller, so leaveAndComeBack can pause
 * and resume it. Resume is where the fragment keeps or reverts a choice that needed admin or
 * write-settings access. Rows are driven with click, or with choose, which calls the change
 * listener directly. Device traits that shape the screen (AOD package, sensors, fingerprint) are
 * set before start. Access grants may change between actions.
 */
package vn.tb.th.doubletappro;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import vn.tb.th.doubletappro.activity.AppActivity;
import vn.tb.th.doubletappro.activity.BlacklistActivity;
import vn.tb.th.doubletappro.activity.RequestAdminActivity;
import vn.tb.th.doubletappro.activity.SettingsActivity;
import vn.tb.th.doubletappro.activity.ShortcutsActivity;
import vn.tb.th.doubletappro.common.Constant;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.fragment.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** The settings screen (SettingsActivity + SettingsFragment), reached with the app enabled. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Set by start and used by fragment and leaveAndComeBack, so start must run first in a test.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * Runs before each test, so every test here reaches the screen with the app enabled.
     */
    @Before
    public void enabled() {
        Utils.setInt(context(), Utils.ENABLE, 1);
    }

    private SettingsFragment start() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        return fragment();
    }

    private SettingsFragment fragment() {
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Pause then resume, as when coming back from a system screen; the fragment's resume logic
     * runs again.
     */
    private void leaveAndComeBack() {
        controller.pause().resume();
    }

    /**
     * -1 marks a key never written, which proves a refused choice stored nothing.
     */
    private int stored(String key) {
        return Utils.getInt(context(), key, -1);
    }

    @Test
    public void doubleTapToLockAsksForDeviceAdminAndFallsBackWithoutIt() {
        SettingsFragment fragment = start();
        // Without admin, the switch stores SCREEN_OFF 1 at once and opens RequestAdminActivity.
        // Admin is still missing on resume, so the value falls back to 0 and the switch unchecks.
        click(fragment, "lock_screen");
        assertEquals(1, stored(Utils.SCREEN_OFF));
        assertEquals(RequestAdminActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        leaveAndComeBack();
        assertEquals(0, stored(Utils.SCREEN_OFF));
        assertFalse(((SwitchPreference) fragment.findPreference("lock_screen")).isChecked());
    }

    @Test
    public void doubleTapToLockWithAdminTogglesOnAndOff() {
        // With admin already active, no request screen opens, 1 survives the resume, and a second
        // click stores 0.
        setAdmin(true);
        SettingsFragment fragment = start();
        click(fragment, "lock_screen");
        assertNull(nextStartedActivity());
        leaveAndComeBack();
        assertEquals(1, stored(Utils.SCREEN_OFF));
        click(fragment, "lock_screen");
        assertEquals(0, stored(Utils.SCREEN_OFF));
    }

    @Test
    public void lockMethodOverlayNeedsWriteSettingsAccess() {
        // Choosing the overlay method (0) without write-settings access starts the system
        // write-settings screen for this package for a result. After coming back, the stored type
        // is 1.
        setCanWrite(false);
        SettingsFragment fragment = start();
        choose(fragment, "lock_screen_type", "0");
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + context().getPackageName()), intent.getData());
        leaveAndComeBack();
        assertEquals(1, stored(Utils.LOCK_SCREEN_TYPE));

        // Once access is granted, 0 is kept across resume, and choosing 1 stores at once with its
        // entry label as the summary.
        setCanWrite(true);
        choose(fragment, "lock_screen_type", "0");
        leaveAndComeBack();
        assertEquals(0, stored(Utils.LOCK_SCREEN_TYPE));
        choose(fragment, "lock_screen_type", "1");
        assertEquals(1, stored(Utils.LOCK_SCREEN_TYPE));
        assertEquals("Device admin", fragment.findPreference("lock_screen_type").getSummary());
    }

    @Test
    public void waveToWakeNeedsAProximitySensor() {
        SettingsFragment fragment = start();
        // No proximity sensor yet, so the click only shows the not-supported toast and writes
        // nothing (-1). Once a sensor exists, clicks toggle 1 then 0.
        click(fragment, "screen_on");
        assertEquals(context().getString(R.string.not_support_proximity), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, stored(Utils.SCREEN_ON));

        addSensor(Sensor.TYPE_PROXIMITY);
        click(fragment, "screen_on");
        assertEquals(1, stored(Utils.SCREEN_ON));
        click(fragment, "screen_on");
        assertEquals(0, stored(Utils.SCREEN_ON));
    }

    @Test
    public void pocketModeNeedsALightSensorAndIsShownOnlyWithoutAod() {
        SettingsFragment fragment = start();
        // Without the AOD package the power_icon row is not on the screen. Pocket mode likewise
        // refuses until a light sensor is added.
        assertNull(fragment.findPreference("power_icon"));
        click(fragment, "pocket_mode");
        assertEquals(context().getString(R.string.not_support_pocket_mode), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, stored(Utils.POCKET));
        addSensor(Sensor.TYPE_LIGHT);
        click(fragment, "pocket_mode");
        assertEquals(1, stored(Utils.POCKET));
    }

    @Test
    public void alwaysOnDisplayDeviceShowsThePowerIconAndAsksForAod() {
        // The AOD package is installed before start, so the screen is built with power_icon and
        // without pocket_mode.
        samsungAod();
        SettingsFragment fragment = start();
        assertNull(fragment.findPreference("pocket_mode"));
        // No proximity sensor is added here, yet wave-to-wake stores 1, shows the always_on_noti
        // toast, and sends ACTION_SHOW_NOTIFICATION as the first broadcast.
        click(fragment, "screen_on");
        assertEquals(1, stored(Utils.SCREEN_ON));
        assertEquals(context().getString(R.string.always_on_noti), ShadowToast.getTextOfLatestToast());
        assertEquals(Constant.ACTION_SHOW_NOTIFICATION,
                shadowOf(context()).getBroadcastIntents().get(0).getAction());

        // Choosing 2 stores that icon index, and the summary shows its entry label, Blue.
        choose(fragment, "power_icon", "2");
        assertEquals(2, Utils.getPowerIcon(context()));
        assertEquals("Blue", fragment.findPreference("power_icon").getSummary());
    }

    @Test
    public void vibrationDialogStoresTheSeekBarValueOnlyOnOk() {
        SettingsFragment fragment = start();
        // The seek bar starts at 25 with nothing stored, and its label follows progress as "N ms".
        // Dismissing without OK leaves VIBRATION unset (-1).
        click(fragment, "vibrate");
        AlertDialog dialog = (AlertDialog) latestDialog();
        SeekBar seek = dialog.findViewById(R.id.seekBar);
        TextView value = dialog.findViewById(R.id.sizeValue);
        assertEquals(25, seek.getProgress());
        assertEquals("25 ms", value.getText().toString());
        seek.setProgress(60);
        assertEquals("60 ms", value.getText().toString());
        dialog.dismiss();
        assertEquals(-1, stored(Utils.VIBRATION));

        // A new dialog opens, so its seek bar is looked up again before OK stores 60.
        click(fragment, "vibrate");
        ((SeekBar) latestDialog().findViewById(R.id.seekBar)).setProgress(60);
        pressDialogButton(OK);
        assertEquals(60, Utils.getVibrate(context()));
    }

    @Test
    public void shortcutIsOfferedToTheLauncher() {
        // The shortcut row sends the launcher's INSTALL_SHORTCUT broadcast. Its extras carry an
        // intent for ShortcutsActivity, the lock label and the lock_method_ic icon resource.
        click(start(), "shortcut");
        Intent add = shadowOf(context()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutsActivity.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(context().getString(R.string.lock), add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(context().getResources().getResourceName(R.drawable.lock_method_ic), icon.resourceName);
    }

    @Test
    public void gestureChoicesStoreOpenThePickerOrWaitForStorage() {
        // The device and an old touch app choice are set before start.
        samsungFingerprint(true);
        Utils.setData(context(), Utils.TOUCH_APP, "com.example.old");
        SettingsFragment fragment = start();
        // A choice that needs no app (2) is stored and clears the saved package to an empty
        // string.
        choose(fragment, "touch", "2");
        assertEquals(2, Utils.getTouch(context()));
        assertEquals("", Utils.getData(context(), Utils.TOUCH_APP, null));

        // Value 7 opens AppActivity to pick an app, and the from extra names the asking gesture: 1
        // for swipe_up, 0 for touch.
        choose(fragment, "swipe_up", "7");
        Intent picker = nextStartedActivity();
        assertEquals(AppActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("from", -1));
        choose(fragment, "touch", "7");
        assertEquals(0, nextStartedActivity().getIntExtra("from", -1));

        // Value 4 needs the external-storage write permission. Until it is granted, swipe_up stays
        // 0, and a granted result with PERMISSIONS_REQUEST_CODE then applies the waiting 4.
        choose(fragment, "swipe_up", "4");
        assertEquals(0, Utils.getSwipeUp(context()));
        shadowOf(context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fragment.onRequestPermissionsResult(SettingsFragment.PERMISSIONS_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(4, Utils.getSwipeUp(context()));
    }

    @Test
    public void chosenAppShowsItsIconBesideTheGesture() {
        // An app chosen for swipe_up (value 7 plus its package) shows that app's icon in
        // icon_second. getView(null, null) builds the row view anew for each check.
        installApp("com.example.camera", "Camera");
        Utils.setInt(context(), Utils.SWIPE_UP, 7);
        Utils.setData(context(), Utils.SWIPE_UP_APP, "com.example.camera");
        SettingsFragment fragment = start();
        ImageView second = fragment.findPreference("swipe_up").getView(null, null).findViewById(R.id.icon_second);
        assertNotNull(second.getDrawable());
        // Switching to a choice without an app (1) removes the icon.
        choose(fragment, "swipe_up", "1");
        second = fragment.findPreference("swipe_up").getView(null, null).findViewById(R.id.icon_second);
        assertNull(second.getDrawable());
    }

    @Test
    public void exceptionAppsOpensTheBlacklist() {
        click(start(), "blacklist");
        assertEquals(BlacklistActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void requestAodOkTurnsAodOnAndCancelTurnsWaveToWakeOff() throws Exception {
        SettingsFragment fragment = start();
        // requestAOD is called directly. OK writes aod_mode and aod_notifications as 1 in the
        // system settings.
        fragment.requestAOD();
        pressDialogButton(OK);
        assertEquals(1, Settings.System.getInt(context().getContentResolver(), "aod_mode"));
        assertEquals(1, Settings.System.getInt(context().getContentResolver(), "aod_notifications"));

        // With wave-to-wake on, cancel instead unchecks screen_on and stores 0.
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        ((SwitchPreference) fragment.findPreference("screen_on")).setChecked(true);
        fragment.requestAOD();
        pressDialogButton(CANCEL);
        assertFalse(((SwitchPreference) fragment.findPreference("screen_on")).isChecked());
        assertEquals(0, stored(Utils.SCREEN_ON));
    }
}
