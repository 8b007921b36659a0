/*
 * Tests HomeButtonActivity's preference fragment and the BiviDoubleTapProService accessibility
 * service. The screen tests click or choose rows and check both the Utils value and the last
 * broadcast action, the register, unregister and update actions that tell the service about each
 * change. The service tests connect it reflectively, then drive its overlay with outside taps and
 * vertical swipes, window events, identify callbacks and broadcasts, and read global actions and
 * started components. Setup stores ENABLE 1 before each test.
 */
package vn.tb.th.doubletappro;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

import vn.tb.th.doubletappro.activity.AppActivity;
import vn.tb.th.doubletappro.activity.HomeButtonActivity;
import vn.tb.th.doubletappro.activity.LockActivity;
import vn.tb.th.doubletappro.common.Constant;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.db.DataBase;
import vn.tb.th.doubletappro.service.BiviDoubleTapProService;
import vn.tb.th.doubletappro.service.FingerController;
import vn.tb.th.doubletappro.service.ScreenService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** The other version's screen (HomeButtonActivity + HomeButtonFragment) and BiviDoubleTapProService. */
@RunWith(RobolectricTestRunner.class)
public class HomeButtonTest {
    @Before
    public void enabledOnTheMainScreen() {
        Utils.setInt(context(), Utils.ENABLE, 1);
        pass(1000);
    }

    /**
     * Static because nothing is kept between calls; each call builds a new activity and returns
     * the fragment in android.R.id.content.
     */
    private static PreferenceFragment start() {
        HomeButtonActivity activity = Robolectric.buildActivity(HomeButtonActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns the action of the newest broadcast; it throws if nothing has been broadcast yet.
     */
    private static String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(context()).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void homeButtonSwitchFollowsTheEnrolledFinger() {
        samsungFingerprint(true);
        PreferenceFragment fragment = start();
        click(fragment, "home_button");
        assertTrue(Utils.isHomeButton(context()));
        assertEquals("vn.tb.th.doubletapstar.register", lastBroadcast());
        click(fragment, "home_button");
        assertFalse(Utils.isHomeButton(context()));
        assertEquals("vn.tb.th.doubletapstar.unregister", lastBroadcast());
    }

    @Test
    public void homeButtonWithoutAFingerAsksToRegisterOne() {
        samsungFingerprint(false);
        PreferenceFragment fragment = start();
        click(fragment, "home_button");
        pressDialogButton(CANCEL);
        assertFalse(((SwitchPreference) fragment.findPreference("home_button")).isChecked());

        click(fragment, "home_button");
        pressDialogButton(OK);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextStartedActivity().getAction());
        assertFalse(Utils.isHomeButton(context()));
        click(fragment, "home_button");
        samsungFingerprint(true);
        pressDialogButton(OK);
        assertTrue(Utils.isHomeButton(context()));
        assertEquals("vn.tb.th.doubletapstar.register", lastBroadcast());
    }

    @Test
    public void swipeListsStoreShowAndBroadcastTheirChoice() {
        PreferenceFragment fragment = start();
        assertNull(fragment.findPreference("finger_cat"));
        assertNull(fragment.findPreference("divider_cat"));
        choose(fragment, "swipe_up", "2");
        assertEquals(2, Utils.getSwipeUp(context()));
        assertEquals("2", ((android.preference.ListPreference) fragment.findPreference("swipe_up")).getValue());
        assertEquals("vn.tb.th.doubletapstar.update", lastBroadcast());
        choose(fragment, "swipe_up_far", "5");
        assertEquals(5, Utils.getSwipeUpFar(context()));
        assertEquals(context().getResources().getStringArray(R.array.listEntries)[5],
                fragment.findPreference("swipe_up_far").getSummary());
    }

    @Test
    public void shortcutApplicationAndVibrationRows() {
        PreferenceFragment fragment = start();
        click(fragment, "shortcut");
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastBroadcast());
        click(fragment, "application");
        assertEquals(AppActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        click(fragment, "vibrate2");
        ((SeekBar) latestDialog().findViewById(R.id.seekBar)).setProgress(70);
        pressDialogButton(OK);
        assertEquals(70, Utils.getVibrate(context()));
    }

    private BiviDoubleTapProService service;

    /**
     * Overlay is the newest window view added by onServiceConnected.
     */
    private View connect() {
        service = Robolectric.buildService(BiviDoubleTapProService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        List<View> views = windowViews();
        return views.get(views.size() - 1);
    }

    private void doubleTap(View overlay) {
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        pass(100);
        touch(overlay, MotionEvent.ACTION_OUTSIDE, 0);
        // The 1000 ms after the pair keeps the next call's first tap from pairing with this call's
        // second.
        pass(1000);
    }

    @Test
    public void overlayIsOnePixelUntilASwipeActionIsSetThenAThirdOfTheScreen() {
        View overlay = connect();
        assertEquals(1, overlay.getLayoutParams().width);
        Utils.setInt(context(), Utils.SWIPE_UP, 1);
        broadcast(new Intent("vn.tb.th.doubletapstar.update"));
        assertEquals(Utils.getWidth(context()) / 3, overlay.getLayoutParams().width);
    }

    @Test
    public void doubleTapOnHomeLocksButNotOverKakaoTalk() {
        ComponentName home = installHome();
        Utils.setInt(context(), Utils.SCREEN_OFF, 1);
        View overlay = connect();
        service.onAccessibilityEvent(windowEvent(home.getPackageName(), home.getClassName()));
        doubleTap(overlay);
        assertEquals(LockActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        Utils.setInt(context(), Utils.DT_FINGERPRINT, 1);
        doubleTap(overlay);
        assertEquals(ScreenService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());

        installApp(Constant.KAKAO_PACKAGE, "KakaoTalk");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(Constant.KAKAO_PACKAGE, Constant.KAKAO_PACKAGE + ".Main");
        shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        doubleTap(overlay);
        assertNull(shadowOf(context()).getNextStartedService());
    }

    /**
     * Down at y 800 and up distance pixels higher, with no move events between.
     */
    private void swipe(View overlay, float distance) {
        touch(overlay, MotionEvent.ACTION_DOWN, 800);
        touch(overlay, MotionEvent.ACTION_UP, 800 - distance);
    }

    @Test
    public void shortAndLongSwipesRunTheirActionsButNotDuringACall() {
        Utils.setInt(context(), Utils.SWIPE_UP, 2);
        Utils.setInt(context(), Utils.SWIPE_UP_FAR3, 4);
        View overlay = connect();
        float near = context().getResources().getDimension(R.dimen.min_height) + 1;
        float far = context().getResources().getDimension(R.dimen.far_height) + 1;
        swipe(overlay, near);
        swipe(overlay, far);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(service).getGlobalActionsPerformed());
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_IN_CALL);
        swipe(overlay, far);
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void aFingerOnTheSensorPressesHomeOutsideExceptionApps() {
        samsungFingerprint(true);
        Utils.setInt(context(), Utils.HOME_BUTTON, 1);
        installApp("com.example.camera", "Camera");
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        assertNotNull(identifyListener(FingerController.getController()));
        identifyListener(FingerController.getController()).onStarted();
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());

        new DataBase(context()).insert(new AppItem("Camera", "com.example.camera"));
        FingerController.getController().onStarted();
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void theHomeButtonOptionOnADeviceWithoutFingerprintSupportPressesNothing() {
        Utils.setInt(context(), Utils.HOME_BUTTON, 1);
        installApp("com.example.camera", "Camera");
        connect();
        service.onAccessibilityEvent(windowEvent("com.example.camera", "com.example.camera.Main"));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        pass(0);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void registerAndUnregisterBroadcastsStartAndCancelIdentify() {
        samsungFingerprint(true);
        connect();
        assertNull(identifyListener(FingerController.getController()));
        Utils.setInt(context(), Utils.HOME_BUTTON, 1);
        broadcast(new Intent("vn.tb.th.doubletapstar.register"));
        assertNotNull(identifyListener(FingerController.getController()));
        broadcast(new Intent("vn.tb.th.doubletapstar.unregister"));
        assertNull(identifyListener(FingerController.getController()));

        broadcast(new Intent("com.samsung.android.intent.action.FINGERPRINT_REMOVED"));
        assertFalse(Utils.isHomeButton(context()));
    }

    @Test
    public void aWaveAfterScreenOffWakesWithWaveToWakeOn() {
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        Sensor proximity = addSensor(Sensor.TYPE_PROXIMITY);
        connect();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(300);
        wave(proximity, 100);
        assertEquals(0, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        wave(proximity, 600);
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
    }
}
