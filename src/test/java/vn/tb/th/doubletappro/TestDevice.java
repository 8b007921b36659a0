package vn.tb.th.doubletappro;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.accessibility.AccessibilityManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import vn.tb.th.doubletappro.service.DoubleTapService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the device a test needs, clicks on preference rows and dialog buttons.
 */
public final class TestDevice {
    private TestDevice() {
    }

    public static Context context() {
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
