package vn.tb.th.doubletappro;

import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vn.tb.th.doubletappro.activity.DoubleTapActivity;
import vn.tb.th.doubletappro.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vn.tb.th.doubletappro.TestDevice.*;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private PreferenceFragment start() {
        DoubleTapActivity activity = Robolectric.buildActivity(DoubleTapActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void enableWithoutServiceAsksToActivateAndCancelLeavesItOff() {
        PreferenceFragment fragment = start();
        assertFalse(fragment.findPreference("settings").isEnabled());
        click(fragment, "enable");
        assertTrue(latestDialog().isShowing());
        pressDialogButton(CANCEL);
        assertEquals(0, Utils.getInt(context(), Utils.ENABLE, -1));
        assertEquals(context().getString(R.string.enable), fragment.findPreference("enable").getTitle());
    }

    @Test
    public void settingsIsEnabledWithTheServiceOn() {
        enableService();
        assertTrue(start().findPreference("settings").isEnabled());
    }
}
