/*
 * Robolectric tests that drive ScreenService, the lock activities, the device admin request and
 * AODActivity, then check what each leaves behind: window overlays, the system screen-off timeout,
 * self-stops, started services and activities, the keyguard, the vibrator and wake locks. Each
 * test first sets the device state it needs through Utils and TestDevice (preferences, admin,
 * sensors). It then builds the component and advances the main looper with pass or broadcast, so
 * that posted work has run before the assertions.
 */
package vn.tb.th.doubletappro;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import vn.tb.th.doubletappro.activity.AODActivity;
import vn.tb.th.doubletappro.activity.LockActivity;
import vn.tb.th.doubletappro.activity.RequestAdminActivity;
import vn.tb.th.doubletappro.activity.ShortcutsActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.service.AdminReceiver;
import vn.tb.th.doubletappro.service.ScreenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** ScreenService, the lock activities, the device admin and AODActivity. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
    /**
     * Seeds SCREEN_OFF_TIMEOUT with 60000 before create, so a test can tell the value the service
     * writes while running from the one it must restore on destroy.
     */
    private ServiceController<ScreenService> startScreenService() {
        Settings.System.putInt(context().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        return Robolectric.buildService(ScreenService.class).create();
    }

    /**
     * The -1 default marks an unset value, which differs from both 0 and 60000 that the tests
     * expect.
     */
    private static int screenOffTimeout() {
        return Settings.System.getInt(context().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    @Test
    public void screenServiceShowsTheTimeInTheDarkAndPutsTheTimeoutBack() {
        ServiceController<ScreenService> controller = startScreenService();
        // The overlay is the first view in the window manager, and its screenBrightness of 0f asks
        // for the darkest screen while the clock shows.
        View overlay = windowViews().get(0);
        assertEquals(0f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenBrightness, 0f);
        // Utils.getTime() is read at assertion time, so this relies on the shown time not changing
        // between create and the check.
        assertEquals(Utils.getTime(), ((TextView) overlay.findViewById(R.id.time)).getText().toString());
        // While the service runs the timeout is 0. Destroy must put back the seeded 60000 and
        // remove the overlay.
        assertEquals(0, screenOffTimeout());
        controller.destroy();
        assertEquals(60000, screenOffTimeout());
        assertTrue(windowViews().isEmpty());
    }

    @Test
    public void screenServiceStopsOnScreenOffAndTheHomeKeyOnly() {
        ScreenService service = startScreenService().get();
        // Of the ACTION_CLOSE_SYSTEM_DIALOGS reasons, recentapps must not stop the service and
        // homekey must.
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        assertFalse(shadowOf(service).isStoppedBySelf());
        broadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A fresh service is built because the first one has already stopped itself.
        service = startScreenService().get();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenServiceStopsOnAnIncomingCall() {
        ScreenService service = startScreenService().get();
        // The first pass shows the service stays up with the normal audio mode. After
        // MODE_RINGTONE the stop is expected only once the clock moves on again.
        pass(1000);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_RINGTONE);
        pass(1000);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenServiceStopsOnAWaveWhenWaveToWakeIsOn() {
        Utils.setInt(context(), Utils.ENABLE, 1);
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        // The sensor is added before the service starts, so the service's listener can be
        // registered for it when wave sends readings.
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        pass(5000);
        ScreenService service = startScreenService().get();
        // wave sends near (0), then far (5, the sensor's maximum range) after the gap. A 300 ms
        // gap must not stop the service but 400 ms must, so the cut-off lies between them.
        wave(proximity, 300);
        assertFalse(shadowOf(service).isStoppedBySelf());
        wave(proximity, 400);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Runs the activity through setup, expects it to finish at once, and pops the next started
     * activity intent, null if none.
     */
    private static Intent lockWith(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertTrue(activity.isFinishing());
        return nextStartedActivity();
    }

    /**
     * Expects the system request to add AdminReceiver as device admin, carrying the app's
     * explanation text.
     */
    private static void assertAsksForAdmin(Intent intent) {
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        assertEquals(new ComponentName(context(), AdminReceiver.class), intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(context().getString(R.string.request_lock_screen_permission),
                intent.getStringExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION));
    }

    @Test
    public void lockAndShortcutLockThroughTheLockType() {
        // Type 0 locks through ScreenService, so a started service is expected. Type 1 with admin
        // active locks through device admin, seen as the keyguard reporting locked.
        Utils.setInt(context(), Utils.LOCK_SCREEN_TYPE, 0);
        lockWith(LockActivity.class);
        assertEquals(ScreenService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        Utils.setInt(context(), Utils.LOCK_SCREEN_TYPE, 1);
        setAdmin(true);
        lockWith(ShortcutsActivity.class);
        assertTrue(((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
    }

    @Test
    public void withoutAdminEachLockScreenAsksForIt() {
        // After the two lock attempts without admin, the vibrator's last duration is the stored 40
        // ms.
        Utils.setInt(context(), Utils.VIBRATION, 40);
        assertAsksForAdmin(lockWith(LockActivity.class));
        assertAsksForAdmin(lockWith(ShortcutsActivity.class));
        assertEquals(40, shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // RequestAdminActivity yields the same admin request as the lock activities.
        assertAsksForAdmin(lockWith(RequestAdminActivity.class));
    }

    @Test
    public void aodActivityWakesTheScreenAndFinishes() {
        Activity activity = Robolectric.buildActivity(AODActivity.class).setup().get();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must have been acquired exactly once, and the activity must already be
        // finishing.
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertTrue(activity.isFinishing());
    }
}
