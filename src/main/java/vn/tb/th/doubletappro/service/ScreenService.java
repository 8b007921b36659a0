/*
 * Turns the display into a dark full-screen overlay that shows the time, and dismisses it when the
 * user interacts or a call arrives. On create it saves the system screen-off timeout and sets it
 * to 0, and on Samsung it also calls Utils.setLight with 0. It then registers sensors, adds the
 * overlay window, listens for screen-off and home-key broadcasts and starts polling for incoming
 * calls. Each of these paths ends in stopSelf(). onDestroy undoes every step: it restores the
 * timeout, unregisters listeners, stops polling and removes the view. The current instance is
 * published through getInstance().
 */
package vn.tb.th.doubletappro.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.Utils;

public class ScreenService extends Service implements SensorEventListener {

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mLight, mProximity;
    private WindowManager mWindowManager;
    private boolean mIsFloatingViewAttached = false;
    private RelativeLayout mNavigation;
    /**
     * Holds the screen-off timeout saved in onCreate and written back in onDestroy; it stays 30000
     * if reading the setting throws.
     */
    private int timeout = 30000;
    private boolean isRegisteredSensor = false;

    private static final int CHECK_CALL = 4;
    private static final int CHECK_CALL_TIME = 1000;
    /**
     * Each CHECK_CALL message checks for an incoming call, so the service stops within about a
     * second of a call ringing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CHECK_CALL) {
                if (Utils.isIncomingCall(mContext)) {
                    ScreenService.this.stopSelf();
                } else {
                    sendEmptyMessageDelayed(CHECK_CALL, CHECK_CALL_TIME);
                }
            }
        }
    };


    /**
     * time is the moment of the last near proximity reading; light starts at 0.1 so the light > 0
     * test passes when no light sensor is registered.
     */
    private long time = 0;
    private boolean isNear = false;
    private double light = 0.1;

    /**
     * isRegisteredSensor prevents double registration; the light sensor is added only when
     * Utils.isPocket is true.
     */
    private void registerSensorProximity() {
        light = 0.1;
        if (!isRegisteredSensor && mSensorManager != null) {
            if (mProximity != null) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (Utils.isPocket(mContext) && mLight != null) {
                mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
            }
            isRegisteredSensor = true;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_LIGHT) {
            light = event.values[0];
        } else if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading below the sensor's maximum range counts as near.
            if (event.values[0] < mProximity.getMaximumRange()) {
                time = System.currentTimeMillis();
                isNear = true;
            } else {
                // Example: near at 1000 ms and far at 1800 ms gives 800, which is inside
                // 350..2500, so the wave stops the service. A far reading with no earlier near
                // uses time 0, so the interval is huge and nothing happens.
                long interval = System.currentTimeMillis() - time;
                // A light value of 0 from the light sensor blocks the wave.
                if (light > 0 && !Utils.supportAod(mContext) && Utils.isScreenOn(mContext)) {
                    if (interval >= 350 && interval <= 2500) {
                        stopSelf();
                    }
                }
                isNear = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Full-screen window with screenBrightness 0, which dims the display while the overlay is
     * shown.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGB_565);

        mParams.screenBrightness = 0;
        mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        return mParams;
    }

    private static ScreenService instance = null;

    public static ScreenService getInstance() {
        return instance;
    }

    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        instance = this;
        try {
            // Settings errors are swallowed, so the overlay still appears even when the timeout
            // cannot be changed.
            timeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);
            if (Utils.isSamSung()){
                Utils.setLight(this, 0);
            }
        } catch (Exception ex) {
        }

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        // Sensors are registered only here, so the wave gesture works only when there is no AOD
        // support and the screen was on at creation.
        if (!Utils.supportAod(mContext) && Utils.isScreenOn(mContext)) {
            registerSensorProximity();
        }

        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        mNavigation = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.service_screen, null);
        TextView time = mNavigation.findViewById(R.id.time);
        time.setText(Utils.getTime());
        // Hides the status and navigation bars; immersive sticky keeps them hidden after a swipe.
        mNavigation.setSystemUiVisibility(0
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        addView();

        IntentFilter launcherFilter = new IntentFilter();
        launcherFilter.addAction(Intent.ACTION_SCREEN_OFF);
        launcherFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        if (notifyEnableReceiver != null && launcherFilter != null) {
            registerReceiver(notifyEnableReceiver, launcherFilter);
            // Recorded so onDestroy unregisters only a receiver that was actually registered.
            isRegistered = true;
        }

        if (mHandler != null) {
            // Any pending check is removed first, so only one polling chain runs.
            if (mHandler.hasMessages(CHECK_CALL)) {
                mHandler.removeMessages(CHECK_CALL);
            }
            mHandler.sendEmptyMessageDelayed(CHECK_CALL, CHECK_CALL_TIME);
        }
    }

    private void addView(){
        // mIsFloatingViewAttached guards against adding the same view twice, which WindowManager
        // would reject.
        if (!mIsFloatingViewAttached && mNavigation != null && mWindowManager != null){
            if (mWindowManager != null){
                mWindowManager.addView(mNavigation, createLayoutParams());
                mIsFloatingViewAttached = true;
            }
        }
    }

    private void removeView(){
        if (mIsFloatingViewAttached && mNavigation != null && mWindowManager != null) {
            mWindowManager.removeView(mNavigation);
            mIsFloatingViewAttached = false;
        }
    }

    private boolean isRegistered = false;
    private BroadcastReceiver notifyEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction() != null){
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_SCREEN_OFF)){
                    stopSelf();
                    return;
                }else if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                    // Of the close-system-dialogs broadcasts, only those with reason "homekey"
                    // stop the service.
                    if (reason != null && SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                        stopSelf();
                    }
                }

            }
        }
    };

    @Override
    public void onDestroy() {
        if (notifyEnableReceiver != null & isRegistered){
            unregisterReceiver(notifyEnableReceiver);
            isRegistered = false;
        }
        if (isRegisteredSensor && mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;

            isRegisteredSensor = false;
        }
        if (mHandler != null) {
            if (mHandler.hasMessages(CHECK_CALL)) {
                mHandler.removeMessages(CHECK_CALL);
            }
            // Pending checks are removed and the handler is dropped, so a later poll cannot run
            // after the service is destroyed.
            mHandler = null;
        }

        // A saved value of 0 is replaced by 30000, so the screen-off timeout is not left at 0
        // after the overlay closes.
        if (timeout == 0) {
            timeout = 30000;
        }
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
            if (Utils.isSamSung()){
                Utils.setLight(this, 1500);
            }
        } catch (Exception ex) {
        }
        removeView();

        // Cleared so getInstance() returns null once the service is gone.
        instance = null;
        super.onDestroy();
    }
}
