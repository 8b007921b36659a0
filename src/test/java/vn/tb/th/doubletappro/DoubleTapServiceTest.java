/*
 * Drives DoubleTapService under Robolectric the way the system would: each test stores settings
 * through Utils, prepares device features with the TestDevice helpers, then builds the service and
 * calls its onServiceConnected so the overlay window is added. Input arrives as outside touches
 * and swipes on the newest window view, window-state events naming the app in front, fingerprint
 * identify callbacks, proximity and light readings, and screen broadcasts. Results are read back
 * from Robolectric shadows: global actions, started services and activities, keyguard state, wake
 * locks, sensor listeners and notifications. Setup enables the feature and installs a home screen
 * before every test.
 */
package vn.tb.th.doubletappro;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import vn.tb.th.doubletappro.activity.AODActivity;
import vn.tb.th.doubletappro.activity.LockActivity;
import vn.tb.th.doubletappro.activity.OpenAppActivity;
import vn.tb.th.doubletappro.common.Constant;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.db.DataBase;
import vn.tb.th.doubletappro.service.DoubleTapService;
import vn.tb.th.doubletappro.service.FingerController;
import vn.tb.th.doubletappro.service.ScreenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** DoubleTapService created and connected as the system does it. */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapServiceTest {
    /**
     * Set by the latest connect(); inFront and globalActions read it, so each test must call
     * connect before using them, and a second connect replaces it.
     */
    private DoubleTapService service;
    /**
     * Installed in setup; the lock tests put this component in front, because a double tap locks
     * only when the home screen is the window in front.
     */
    private ComponentName home;

    @Before
    public void enabledWithTheHomeScreenInstalled() {
        Utils.setInt(context(), Utils.ENABLE, 1);
        home = installHome();
        pass(1000);
    }

    /**
     * Builds and creates a new service, then connects it and returns the newest window view, which
     * is the overlay that onServiceConnected added.
     */
    private View connect() {
        service = Robolectric.buildService(DoubleTapService.class).create().get();
        // onServiceConnected is protected in AccessibilityService, so the test reaches it through
        // ReflectionHelpers instead of calling it directly.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        List<View> views = windowViews();
        return views.get(views.size() - 1);
    }

    /**
     * Reports a window change with the given component in front; pass(0) then runs any work the
     * service posted in response.
     */
    private void inFront(String packageName, String className) {
        service.onAccessibilityEvent(windowEvent(packageName, className));
        pass(0);
    }

    private List<Integer> globalActions() {
        return shadowOf(service).getGlobalActionsPerformed();
    }

    /**
     * Two ACTION_OUTSIDE touches at y 0 with gap ms between them; a gap of 100 locks in the tests
     * below, while 200 does not.
     */
    private void doubleTap(View overlay, int gap) {
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        pass(gap);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
    }

    private void swipeUp(View overlay) {
        float min = context().getResources().getDimension(R.dimen.min_height);
        touch(overlay, MotionEvent.ACTION_DOWN, 500);
        // The move ends min_height + 1 pixels above the down point, just past the threshold; with
        // a min_height of 100 the move goes from y 500 to y 399.
        touch(overlay, MotionEvent.ACTION_MOVE, 500 - min - 1);
    }

    private boolean isLocked() {
        return ((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    @Test
    public void overlayIsAddedOnceConnected() {
        // No window exists before connect, so creating the service alone adds no overlay.
        assertEquals(0, windowViews().size());
        View overlay = connect();
        assertEquals(1, windowViews().size());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void aDeviceWithoutTheFingerprintServiceStartsWithoutAController() {
        ((ShadowContextImpl) Shadow.extract(context().getBaseContext())).removeSystemService(Context.FINGERPRINT_SERVICE);
        connect();
        assertEquals(1, windowViews().size());
        assertNull(FingerController.getController());
    }

    @Test
    public void destroyLeavesNoControllerOrWaveSensorBehind() {
        Utils.setInt(context(), Utils.TOUCH, 2);
        connectWithFinger("com.example.camera");
        service.onDestroy();
        assertNull(FingerController.getController());

        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(300);
        assertTrue(sensors().hasListener(service));
        service.onDestroy();
        assertFalse(sensors().hasListener(service));
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // onDestroy comes before pass(300) here, so the delayed registration is still queued when
        // the service is destroyed.
        service.onDestroy();
        pass(300);
        assertFalse(sensors().hasListener(service));
    }

    @Test
    public void doubleTapOnTheHomeScreenLocksThroughTheChosenLockType() {
        Utils.setInt(context(), Utils.SCREEN_OFF, 1);
        Utils.setInt(context(), Utils.LOCK_SCREEN_TYPE, 0);
        View overlay = connect();
        inFront(home.getPackageName(), home.getClassName());
        doubleTap(overlay, 100);
        assertEquals(ScreenService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        Utils.setInt(context(), Utils.LOCK_SCREEN_TYPE, 1);
        pass(1000);
        doubleTap(overlay, 100);
        assertEquals(LockActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        setAdmin(true);
        pass(1000);
        doubleTap(overlay, 100);
        assertTrue(isLocked());
    }

    @Test
    public void aSingleTapASlowDoubleTapAnotherAppOrLockOffDoNotLock() {
        Utils.setInt(context(), Utils.SCREEN_OFF, 1);
        Utils.setInt(context(), Utils.LOCK_SCREEN_TYPE, 0);
        installApp("com.example.camera", "Camera");
        View overlay = connect();
        inFront(home.getPackageName(), home.getClassName());
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        pass(1000);
        doubleTap(overlay, 200);
        pass(1000);
        inFront("com.example.camera", "com.example.camera.Main");
        doubleTap(overlay, 100);
        pass(1000);
        inFront(home.getPackageName(), home.getClassName());
        Utils.setInt(context(), Utils.SCREEN_OFF, 0);
        doubleTap(overlay, 100);
        assertNull(shadowOf(context()).getNextStartedService());
    }

    @Test
    public void swipeUpRunsTheSwipeUpAction() {
        View overlay = connect();
        // Indexed by the SWIPE_UP value, so value 3 expects GLOBAL_ACTION_RECENTS; the loop skips
        // values 0 and 4, so those entries are never read.
        int[] globals = {0, AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME,
                AccessibilityService.GLOBAL_ACTION_RECENTS, 0, AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS};
        for (int action : new int[]{1, 2, 3, 5, 6}) {
            Utils.setInt(context(), Utils.SWIPE_UP, action);
            swipeUp(overlay);
            assertEquals(globals[action], (int) globalActions().get(globalActions().size() - 1));
        }
        Utils.setInt(context(), Utils.SWIPE_UP, 4);
        swipeUp(overlay);
        // SWIPE_UP 4 starts OpenAppActivity instead of a global action, with SET_APP 2; value 7
        // below starts an activity with SET_APP 1.
        Intent capture = nextStartedActivity();
        assertEquals(OpenAppActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(2, capture.getIntExtra(Constant.SET_APP, -1));
        Utils.setInt(context(), Utils.SWIPE_UP, 7);
        swipeUp(overlay);
        assertEquals(1, nextStartedActivity().getIntExtra(Constant.SET_APP, -1));
    }

    /** The finger device with TOUCH set; the app in front starts identify. */
    private View connectWithFinger(String packageName) {
        samsungFingerprint(true);
        installApp(packageName, "App");
        View overlay = connect();
        inFront(packageName, packageName + ".Main");
        return overlay;
    }

    @Test
    public void aFingerOnTheSensorRunsTheTouchAction() {
        Utils.setInt(context(), Utils.TOUCH, 2);
        connectWithFinger("com.example.camera");
        identifyListener(FingerController.getController()).onStarted();
        pass(0);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), globalActions());

        Utils.setInt(context(), Utils.TOUCH, 7);
        pass(1000);
        identifyListener(FingerController.getController()).onStarted();
        pass(0);
        assertEquals(0, nextStartedActivity().getIntExtra(Constant.SET_APP, -1));
    }

    @Test
    public void aFingerInAnExceptionAppOrWithTheAppOffDoesNothing() {
        Utils.setInt(context(), Utils.TOUCH, 2);
        new DataBase(context()).insert(new AppItem("Camera", "com.example.camera"));
        connectWithFinger("com.example.camera");
        assertNull(identifyListener(FingerController.getController()));
        FingerController.getController().onStarted();
        pass(500);
        Utils.setInt(context(), Utils.ENABLE, 0);
        inFront(home.getPackageName(), home.getClassName());
        FingerController.getController().onStarted();
        pass(500);
        assertTrue(globalActions().isEmpty());
    }

    @Test
    public void swipeUpWithATouchActionRunsOnlyRightAfterAFinger() {
        Utils.setInt(context(), Utils.TOUCH, 2);
        Utils.setInt(context(), Utils.SWIPE_UP, 1);
        View overlay = connectWithFinger("com.example.camera");
        swipeUp(overlay);
        assertTrue(globalActions().isEmpty());
        identifyListener(FingerController.getController()).onStarted();
        pass(100);
        swipeUp(overlay);
        pass(500);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), globalActions());
    }

    /**
     * Screen off, 300 ms for the sensor to be registered, then proximity 0 followed after gap ms
     * by proximity 5; returns the latest wake lock for the caller to check.
     */
    private PowerManager.WakeLock waveAfterScreenOff(Sensor proximity, int gap) {
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(300);
        sense(proximity, 0);
        pass(gap);
        sense(proximity, 5);
        pass(300);
        return ShadowPowerManager.getLatestWakeLock();
    }

    @Test
    public void aWaveAfterScreenOffWakesTheScreenOnAnyDeviceWithAProximitySensor() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        PowerManager.WakeLock wakeLock = waveAfterScreenOff(proximity, 500);
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void wavesTooShortOrTooLongDoNotWake() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        waveAfterScreenOff(proximity, 200);
        PowerManager.WakeLock wakeLock = waveAfterScreenOff(proximity, 2600);
        assertEquals(0, shadowOf(wakeLock).getTimesHeld());
    }

    @Test
    public void pocketModeWakesOnlyInTheLight() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Utils.setInt(context(), Utils.POCKET, 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(300);
        wave(proximity, 500);
        sense(light, 0);
        pass(300);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals(0, shadowOf(wakeLock).getTimesHeld());
        assertFalse(sensors().hasListener(service, light));
        wave(proximity, 500);
        sense(light, 20);
        pass(300);
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
    }

    @Test
    public void alwaysOnDisplayGetsThePowerIconNotificationWhileTheScreenIsOff() {
        samsungAod();
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Utils.setInt(context(), Utils.POWER_ICON, 2);
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(R.drawable.blue_ic, notification.getSmallIcon().getResId());
        assertEquals(AODActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        broadcast(new Intent(Constant.ACTION_SHOW_NOTIFICATION));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), globalActions());
    }
}
