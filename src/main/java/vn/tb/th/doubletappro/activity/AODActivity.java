package vn.tb.th.doubletappro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Opened from the power-icon notification on the always-on display: wakes the screen, as the
 * services do with a wake lock that causes wake-up, and finishes.
 */
public class AODActivity extends Activity {
    private static final long WAKE_TIME = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "TH_WAKE_LOCK");
        wakeLock.acquire(WAKE_TIME);
        finish();
    }
}
