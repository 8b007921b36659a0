/*
 * Tests DTPActivity's preference screen and the DTPServiceAOD accessibility service. The screen
 * tests build the activity, find its PreferenceFragment in android.R.id.content, click or choose
 * rows by key and check what Utils stored, plus started activities, toasts and broadcasts. The
 * service tests connect DTPServiceAOD reflectively, then drive it with window events, outside
 * taps, flings, identify callbacks, settings broadcasts and proximity waves. Setup stores ENABLE 1
 * before each test.
 */
package vn.tb.th.doubletappro;

import android.accessibilityservice.AccessibilityService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import vn.tb.th.doubletappro.activity.AccessActivity;
import vn.tb.th.doubletappro.activity.BlacklistActivity;
import vn.tb.th.doubletappro.activity.DTPActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.service.DTPServiceAOD;
import vn.tb.th.doubletappro.service.ScreenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** The other version's screen (DTPActivity + DTPFragment) and its service DTPServiceAOD. */
@RunWith(RobolectricTestRunner.class)
public class DtpTest {
    /**
     * Set by each start(); the screen-off test pauses and resumes it, and the fingerprint test
     * reads the activity-for-result request from it.
     */
    private ActivityController<DTPActivity> controller;

    @Before
    public void enabledOnTheMainScreen() {
        Utils.setInt(context(), Utils.ENABLE, 1);
        pass(1000);
    }

    /**
     * Builds a fresh activity each call; the fragment must be attached to android.R.id.content or
     * the cast returns null.
     */
    private PreferenceFragment start() {
        controller = Robolectric.buildActivity(DTPActivity.class).setup();
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Casts the row by key, so a missing key gives a NullPointerException and a row of another
     * type a ClassCastException.
     */
    private static boolean checked(PreferenceFragment fragment, String key) {
        return ((CheckBoxPreference) fragment.findPreference(key)).isChecked();
    }

    @Test
    public void checkBoxesShowTheStoredFlagsAndChangeOnlyWithTheServiceOn() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        PreferenceFragment fragment = start();
        assertTrue(checked(fragment, "screen_on"));
        assertFalse(fragment.findPreference("screen_on").isEnabled());
        click(fragment, "screen_on");
        assertEquals(1, Utils.getInt(context(), Utils.SCREEN_ON, -1));

        enableService();
        addSensor(Sensor.TYPE_PROXIMITY);
        fragment = start();
        click(fragment, "screen_on");
        assertEquals(0, Utils.getInt(context(), Utils.SCREEN_ON, -1));
        click(fragment, "vibration");
        assertTrue(Utils.isVibration(context()));
    }

    @Test
    public void anAppCheckedThroughTheExceptionAppsRowStopsIdentifyOverIt() {
        installApp("com.example.camera", "Camera");
        samsungFingerprint(true);
        Utils.setInt(context(), Utils.VIRTUAL_HOME2, 1);
        enableService();
        click(start(), "exception_app");
        Intent intent = nextStartedActivity();
        assertEquals(BlacklistActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BlacklistActivity> exceptions = Robolectric.buildActivity(BlacklistActivity.class, intent).setup();
        // Only one label is expected, the installed Camera app.
        assertEquals(List.of("Camera"), shownLabels(exceptions.get(), 1));
        tapRow(exceptions.get(), 0);
        // The list screen is paused before the service connects, and the service then reads the
        // checked app when Camera comes to the front.
        exceptions.pause();
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        pass(0);
        assertNull(identifyListener(service));
    }

    @Test
    public void screenOffAsksForAdminThenToggles() {
        enableService();
        PreferenceFragment fragment = start();
        click(fragment, "screen_off");
        assertEquals(android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, nextStartedActivity().getAction());
        assertFalse(Utils.isScreenOff(context()));
        setAdmin(true);
        click(fragment, "screen_off");
        assertTrue(Utils.isScreenOff(context()));
        controller.pause().resume();
        assertTrue(checked(fragment, "screen_off"));
        click(fragment, "screen_off");
        assertFalse(Utils.isScreenOff(context()));
    }

    @Test
    public void screenOnWithoutProximityOnAnUnlistedDeviceIsRefused() {
        enableService();
        PreferenceFragment fragment = start();
        click(fragment, "screen_on");
        assertEquals(context().getString(R.string.not_support_proximity), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(fragment, "screen_on"));
        ShadowBuild.setProduct("dreamltexx");
        click(fragment, "screen_on");
        assertTrue(Utils.isScreenOn(context()));
    }

    @Test
    public void enableOpensTheAccessibilitySettingsThenTheGuide() {
        PreferenceFragment fragment = start();
        click(fragment, "enable");
        pass(200);
        // The most recent start comes first: the guide over the accessibility settings.
        assertEquals(AccessActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
        assertEquals(Utils.SETTINGS_ACTION, shadowOf(context()).getBroadcastIntents().get(0).getAction());

        AccessActivity guide = Robolectric.buildActivity(AccessActivity.class).setup().get();
        ((android.view.ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void fingerprintLockNeedsWriteSettingsAccess() {
        samsungFingerprint(true);
        enableService();
        setCanWrite(false);
        PreferenceFragment fragment = start();
        assertNull(fragment.findPreference("home_button"));
        click(fragment, "fingerprint");
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        setCanWrite(true);
        shadowOf(controller.get()).receiveResult(request, 0, null);
        assertTrue(Utils.isFingerprint(context()));
        click(fragment, "fingerprint");
        assertFalse(Utils.isFingerprint(context()));
    }

    @Test
    public void withoutFingerprintSupportTheRecommendationsAreGone() {
        PreferenceFragment fragment = start();
        assertNull(fragment.findPreference("recommendation"));
        assertNotNull(fragment.findPreference("home_button"));
    }

    @Test
    public void virtualHomeStoresTheModeOrAsksToRegisterAFinger() {
        samsungFingerprint(false);
        enableService();
        PreferenceFragment fragment = start();
        choose(fragment, "virtual_home", "1");
        pressDialogButton(OK);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStartedActivity().getAction());
        assertEquals(0, Utils.getVirtualMode(context()));

        choose(fragment, "virtual_home", "1");
        samsungFingerprint(true);
        pressDialogButton(OK);
        assertEquals(1, Utils.getVirtualMode(context()));

        choose(fragment, "virtual_home", "0");
        assertEquals(0, Utils.getVirtualMode(context()));
        List<Intent> broadcasts = shadowOf(context()).getBroadcastIntents();
        assertEquals(Utils.SETTINGS_ACTION, broadcasts.get(broadcasts.size() - 1).getAction());
        choose(fragment, "virtual_home", "1");
        assertEquals(1, Utils.getVirtualMode(context()));
    }

    private DTPServiceAOD service;

    /**
     * Connects like the system does, but unlike the main service this one adds no window here; the
     * overlay appears only after a window event.
     */
    private DTPServiceAOD connect() {
        service = Robolectric.buildService(DTPServiceAOD.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    /**
     * Valid only after a window event has added the overlay; before that the list is empty and get
     * throws.
     */
    private View overlay() {
        List<View> views = windowViews();
        return views.get(views.size() - 1);
    }

    @Test
    public void aWindowOfAnotherAppAddsTheOverlayAndADoubleTapOnHomeLocks() {
        String home = installHome().getPackageName();
        Utils.setInt(context(), Utils.SCREEN_OFF, 1);
        setAdmin(true);
        connect();
        assertTrue(windowViews().isEmpty());
        service.onAccessibilityEvent(windowEvent(home, home + ".Main"));
        View overlay = overlay();
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        pass(250);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        assertFalse(isLocked());
        pass(100);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        assertTrue(isLocked());

        Utils.setInt(context(), Utils.DT_FINGERPRINT, 1);
        shadowOf((android.app.KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        pass(1000);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        pass(100);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        assertEquals(ScreenService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theOverlayStaysAwayWhileLockedOrOverThePhoneAlert() {
        connect();
        service.onAccessibilityEvent(windowEvent("com.android.phone", "android.app.AlertDialog"));
        assertTrue(windowViews().isEmpty());
        shadowOf((android.app.KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        assertTrue(windowViews().isEmpty());
    }

    private static boolean isLocked() {
        return ((android.app.KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    /**
     * Four events 10 ms apart at x 50: down at y 400, moves to 350 and 300, up at 250, an upward
     * stroke of 150 pixels in 30 ms.
     */
    private static void fling(View view) {
        long down = SystemClock.uptimeMillis();
        float[] ys = {400, 350, 300, 250};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, 50, ys[i], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void anUpwardFlingPressesHomeWithTheHomeButtonOn() {
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        fling(overlay());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        Utils.setInt(context(), Utils.HOME_BUTTON, 1);
        fling(overlay());
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void virtualHomeRunsTheIdentifyLoopThatPressesHome() {
        samsungFingerprint(true);
        Utils.setInt(context(), Utils.VIRTUAL_HOME2, 1);
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        pass(0);
        SpassFingerprint.IdentifyListener listener = identifyListener(service);
        assertNotNull(listener);
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        listener.onFinished(0);
        listener.onFinished(12);
        listener.onFinished(16);
        assertEquals(3, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        Utils.setInt(context(), Utils.DT_VIBRATION2, 1);
        listener.onFinished(0);
        assertEquals(4, shadowOf(service).getGlobalActionsPerformed().size());
        assertEquals(Utils.getVibrate(context()), shadowOf(vibrator).getMilliseconds());
        listener.onCompleted();
        pass(1500);
        assertNotNull(identifyListener(service));

        identifyListener(service).onFinished(8);
        pass(0);
        assertNull(identifyListener(service));
        listener.onCompleted();
        pass(2000);
        assertNull(identifyListener(service));
    }

    @Test
    public void destroyCancelsIdentifyAndWhatIsQueued() {
        samsungFingerprint(true);
        Utils.setInt(context(), Utils.VIRTUAL_HOME2, 1);
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        pass(0);
        assertNotNull(identifyListener(service));
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        service.onDestroy();
        pass(30000);
        assertNull(identifyListener(service));
        assertFalse(sensors().hasListener(service));
    }

    @Test
    public void theSettingsBroadcastStartsOrCancelsIdentify() {
        samsungFingerprint(true);
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        Utils.setInt(context(), Utils.VIRTUAL_HOME2, 1);
        Utils.sendBroadcastSettings(context());
        pass(0);
        assertNotNull(identifyListener(service));
        Utils.setInt(context(), Utils.VIRTUAL_HOME2, 0);
        Utils.sendBroadcastSettings(context());
        pass(0);
        assertNull(identifyListener(service));
    }

    @Test
    public void afterScreenOffAWaveWakesOrAListedDeviceGetsTheNotification() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(100);
        wave(proximity, 500);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());

        ShadowBuild.setProduct("heroltexx");
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
