package vn.tb.th.doubletappro;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Process;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ListView;

import com.samsung.android.sdk.pass.SpassFingerprint;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vn.tb.th.doubletappro.common.Constant;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.service.AdminReceiver;
import vn.tb.th.doubletappro.service.DoubleTapService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the device a test needs, clicks on preference rows and dialog buttons.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** DoubleTapService becomes an enabled accessibility service, as the system settings make it. */
    public static void enableService() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mComponentName", new ComponentName(context(), DoubleTapService.class));
        shadowOf((AccessibilityManager) context().getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** A Samsung device with a fingerprint sensor, with or without an enrolled finger. */
    public static void samsungFingerprint(boolean enrolled) {
        ShadowBuild.setManufacturer("samsung");
        FingerprintManager fingerprintManager = (FingerprintManager) context().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager shadow = Shadow.extract(fingerprintManager);
        shadow.setIsHardwareDetected(true);
        shadow.setHasEnrolledFingerprints(enrolled);
    }

    /** Write-settings access given or taken, as the system screen does through app ops. */
    public static void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), context().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Device admin given to AdminReceiver, or not. */
    public static void setAdmin(boolean active) {
        DevicePolicyManager dpm = (DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context(), AdminReceiver.class);
        if (active) {
            shadowOf(dpm).setActiveAdmin(admin);
        } else {
            dpm.removeActiveAdmin(admin);
        }
    }

    /** The device's sensor manager, with the listeners registered on it. */
    public static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE));
    }

    /** Adds a sensor of the type to the device. */
    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setMaximumRange(5);
        sensors().addSensor(sensor);
        return sensor;
    }

    /** Installs a launchable app with the label. */
    public static void installApp(String packageName, String label) {
        installApp(packageName, label, Intent.CATEGORY_LAUNCHER);
    }

    /** Installs the home app, the launcher the home screen belongs to. */
    public static ComponentName installHome() {
        installApp(HOME, "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
        return new ComponentName(HOME, HOME + ".Main");
    }

    public static final String HOME = "com.example.home";

    private static void installApp(String packageName, String label, String... categories) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(context().getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(packageName, new ColorDrawable(label.hashCode() | 0xFF000000));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        pm.addIntentFilterForActivity(main, filter);
    }

    /** An always-on-display Samsung device: the AOD package is installed. */
    public static void samsungAod() {
        ShadowBuild.setManufacturer("samsung");
        PackageInfo aod = new PackageInfo();
        aod.packageName = Constant.AOD_PACKAGE;
        shadowOf(context().getPackageManager()).installPackage(aod);
    }

    /** The views added to the WindowManager, overlays first to last. */
    public static List<View> windowViews() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Sends a reading of the sensor to the listeners registered for it. */
    public static void sense(Sensor sensor, float value) {
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build());
    }

    /** A hand over the proximity sensor: near, then far after the gap. */
    public static void wave(Sensor proximity, int gap) {
        sense(proximity, 0);
        pass(gap);
        sense(proximity, 5);
    }

    /** Sends the broadcast and lets the receivers run. */
    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** Lets the time pass on the device's clock, running what falls due. */
    public static void pass(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** A touch on a view, with the action and the height on the screen. */
    public static void touch(View view, int action, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the list that the activity loads, or filters, off the main thread. */
    public static List<String> shownLabels(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.addListNumber);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppItem) list.getAdapter().getItem(i)).getAppLabel());
        }
        return labels;
    }

    public static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.addListNumber);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The identify listener the fingerprint SDK stand-in of the owner holds, if identify runs. */
    public static SpassFingerprint.IdentifyListener identifyListener(Object owner) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(owner, "mSpassFingerprint"), "identifyListener");
    }

    /** An accessibility event for a window of the app coming to the front. */
    public static AccessibilityEvent windowEvent(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    public static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Picks a value of a list row as the user's choice does: the change listener decides. */
    public static void choose(PreferenceFragment fragment, String key, String value) {
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
        ShadowLooper.idleMainLooper();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void pressDialogButton(int which) {
        Dialog dialog = latestDialog();
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    public static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static final int OK = DialogInterface.BUTTON_POSITIVE;
    public static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
