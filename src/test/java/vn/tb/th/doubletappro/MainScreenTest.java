/*
 * Robolectric tests of DoubleTapActivity's preference rows and of AboutActivity. They click rows
 * by key, press dialog buttons, and check stored Utils values, row titles, summaries and icons,
 * and the intents that were started. Whether DoubleTapService is an enabled accessibility service,
 * set through enableService, decides whether enable opens an activation dialog or simply toggles.
 * It also decides whether the settings row is enabled.
 */
package vn.tb.th.doubletappro;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import vn.tb.th.doubletappro.activity.AboutActivity;
import vn.tb.th.doubletappro.activity.DoubleTapActivity;
import vn.tb.th.doubletappro.activity.SettingsActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.service.DoubleTapService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.tb.th.doubletappro.TestDevice.*;

/** The main screen (DoubleTapActivity) and the about screen (AboutActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setup runs the activity through resume, so any onResume logic has already run when a test
     * reads the fragment from android.R.id.content.
     */
    private PreferenceFragment start() {
        DoubleTapActivity activity = Robolectric.buildActivity(DoubleTapActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Gives the drawable resource id the icon was created from, so it can be compared with
     * R.drawable ids.
     */
    private static int iconOf(Preference preference) {
        return shadowOf(preference.getIcon()).getCreatedFromResId();
    }

    @Test
    public void enableWithoutServiceAsksToActivateAndCancelLeavesItOff() {
        PreferenceFragment fragment = start();
        // With no enabled accessibility service, settings is disabled and enable shows a dialog
        // instead of toggling.
        assertFalse(fragment.findPreference("settings").isEnabled());
        click(fragment, "enable");
        assertTrue(latestDialog().isShowing());
        pressDialogButton(CANCEL);
        // Against the -1 default, a 0 shows that cancel wrote the value off rather than leaving
        // the key unset.
        assertEquals(0, Utils.getInt(context(), Utils.ENABLE, -1));
        assertEquals(context().getString(R.string.enable), fragment.findPreference("enable").getTitle());
        assertEquals(R.drawable.ic_enable, iconOf(fragment.findPreference("enable")));
    }

    @Test
    public void activateDialogOkOpensAccessibilitySettingsWithTheHint() {
        PreferenceFragment fragment = start();
        click(fragment, "enable");
        pressDialogButton(OK);
        // OK opens the accessibility settings and shows the request_accessibility toast.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStartedActivity().getAction());
        assertEquals(context().getString(R.string.request_accessibility), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeWithTheServiceOffForcesEnableOff() {
        // ENABLE is stored as 1 while the service is not enabled. Resuming must force it off, so
        // isEnable is false and the row offers enable again.
        Utils.setInt(context(), Utils.ENABLE, 1);
        PreferenceFragment fragment = start();
        assertFalse(Utils.isEnable(context()));
        assertEquals(context().getString(R.string.enable), fragment.findPreference("enable").getTitle());
    }

    @Test
    public void enableTogglesAndItsBroadcastShowsOrHidesTheServiceOverlay() {
        enableService();
        Utils.setInt(context(), Utils.SCREEN_ON, 1);
        DoubleTapService service = Robolectric.buildService(DoubleTapService.class).create().get();
        // onServiceConnected is called by reflection, as the system does on binding, so the
        // service's overlay is in the window manager before the screen starts.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        View overlay = windowViews().get(0);
        PreferenceFragment fragment = start();
        assertTrue(fragment.findPreference("settings").isEnabled());

        click(fragment, "enable");
        assertTrue(Utils.isEnable(context()));
        assertEquals(context().getString(R.string.disable), fragment.findPreference("enable").getTitle());
        assertEquals(context().getString(R.string.disable_sum), fragment.findPreference("enable").getSummary());
        assertEquals(R.drawable.ic_disable, iconOf(fragment.findPreference("enable")));
        // With the service enabled, the click toggles straight away and no dialog is ever shown.
        assertNull(latestDialog());

        // Disabling and enabling again must reach the running service: its overlay goes GONE, then
        // VISIBLE.
        click(fragment, "enable");
        assertFalse(Utils.isEnable(context()));
        assertEquals(View.GONE, overlay.getVisibility());
        click(fragment, "enable");
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void settingsReviewAndUninstallOpenTheirScreens() {
        enableService();
        setAdmin(true);
        PreferenceFragment fragment = start();
        click(fragment, "settings");
        assertEquals(SettingsActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        click(fragment, "review");
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=" + context().getPackageName()), market.getData());
        // Uninstall first gives up the device admin that setAdmin(true) granted above, then starts
        // the system uninstall for this package.
        click(fragment, "uninstall");
        assertFalse(Utils.isRegisterAdmin(context()));
        Intent uninstall = nextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + context().getPackageName()), uninstall.getData());
    }

    @Test
    public void aboutShowsTheVersionSupportAndPrivacy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("1.5.9", fragment.findPreference("version").getSummary());
        click(fragment, "support");
        assertTrue(latestDialog().isShowing());
        // The support dialog's custom view is a TextView holding support_text, and OK dismisses
        // the dialog.
        TextView support = (TextView) shadowOf((AlertDialog) latestDialog()).getView();
        assertEquals(context().getString(R.string.support_text), support.getText().toString());
        pressDialogButton(OK);
        assertFalse(latestDialog().isShowing());
        click(fragment, "privacy");
        assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction());
    }
}
