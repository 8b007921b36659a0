/*
 * Runs an accessibility service that keeps a touch strip at the bottom centre of the screen,
 * tracks the foreground package from window-state events, and reacts to touches, fingerprint
 * results, broadcasts and sensor readings. Two outside touches less than 250 ms apart on the home
 * screen or the aodservice package call lockScreen, and a swipe up can press Home. When virtual
 * mode is 1, one Handler drives a fingerprint cycle: MSG_AUTH starts identification, MSG_CANCEL
 * stops it, and a finished identification queues MSG_AUTH again. The broadcast receiver follows
 * screen off and on to register and drop the proximity and light sensors, whose near-then-far
 * pattern briefly wakes the screen. currentPackage, previousPackage and onReadyIdentify are shared
 * by the receiver, the handler, the fingerprint listener and the touch callbacks.
 */
package vn.tb.th.doubletappro.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.customview.OnTouch;

public class DTPServiceAOD extends AccessibilityService implements SensorEventListener{
    /**
     * REGISTER and UPDATE_PACKAGE are message codes for mHandler, and each _TIME value is the
     * delay in milliseconds used when that message is sent.
     */
    private static final int REGISTER = 4;
    private static final int REGISTER_TIME = 75;
    private static final int UPDATE_PACKAGE = 5;
    private static final int UPDATE_PACKAGE_TIME = 50;
    /**
     * Built once in createViewDoubleTap; addViewDoubleTap and removeViewDoubleTap attach and
     * detach it, and mDoubleTapAttached records which state it is in.
     */
    private View mDoubleTapView;
    /**
     * Set after the sensor listeners are registered and cleared on screen on or destroy, so
     * registration happens at most once per screen-off.
     */
    private boolean isRegisteredSensor = false;
    private Context mContext;
    /**
     * These codes share one switch with REGISTER and UPDATE_PACKAGE, so all four values must stay
     * distinct.
     */
    private static final int MSG_AUTH = 1000;
    private static final int MSG_CANCEL = 1003;
    /**
     * True while an identify request is running; startIdentify and cancelIdentify check it so
     * neither calls the library twice in a row, and onCompleted clears it.
     */
    private boolean onReadyIdentify = false;
    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;
    /**
     * Every sender removes any pending message with the same code before sending, so at most one
     * of each code is queued at a time.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_AUTH:
                    // Identification starts only when unlocked, in virtual mode 1, and outside
                    // exception apps, the home screen, systemui and aodservice; any other case
                    // queues a cancel, so reaching one of those packages stops a running request.
                    if (!isLock() && !Utils.isExceptionApp(mContext, currentPackage) &&
                            !Utils.isHomeScreen(mContext, currentPackage) &&
                            !currentPackage.equals("com.android.systemui") &&
                            !currentPackage.equals("com.samsung.android.app.aodservice") &&
                            Utils.getVirtualMode(mContext) == 1) {
                        startIdentify();//Enable Fingerprint
                        Utils.log("MSG_AUTH");
                    } else {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(MSG_CANCEL))
                                mHandler.removeMessages(MSG_CANCEL);
                            mHandler.sendEmptyMessage(MSG_CANCEL);
                        }
                        Utils.log("MSG_CANCEL");
                    }
                    break;

                case MSG_CANCEL:
                    cancelIdentify();//Disable Fingerprint
                    break;

                case REGISTER:
                    registerSensorProximity();
                    break;

                case UPDATE_PACKAGE:
                    // After the status bar collapses the last event may still name systemui. If
                    // the previous package was the home screen and the recorded activity does not
                    // resolve inside systemui, the home package is restored as current, so the
                    // home-screen checks used for tap locking match again.
                    if (currentPackage.equals("com.android.systemui") &&
                            Utils.isHomeScreen(mContext, previousPackage) &&
                            tryGetActivity(new ComponentName(currentPackage, currentActivity)) == null) {
                        currentPackage = Utils.getHomePackage(mContext);
                    }
                    Utils.log("UPDATE_PACKAGE " + currentPackage);
                    break;
            }
        }
    };

    /**
     * Does nothing unless a request is running. An exception from the library is swallowed and the
     * flag is still cleared, so a later startIdentify can try again.
     */
    private void cancelIdentify() {
        if (onReadyIdentify) {
            try {
                if (mSpassFingerprint != null)
                    mSpassFingerprint.cancelIdentify();
            } catch (Exception e) {
            }
            onReadyIdentify = false;
        }
    }
    /**
     * Written by onFinished and read by onCompleted to decide whether the next request is queued;
     * statuses 8 and 51 set it false, any other status sets it true.
     */
    private boolean continueRequest = false;

    /**
     * The onReadyIdentify guard makes a second MSG_AUTH during a running request a no-op, and the
     * flag is set only after startIdentify returns without throwing.
     */
    private void startIdentify() {
        if (!onReadyIdentify) {
            try {
                if (mSpassFingerprint != null) {
                    mSpassFingerprint.startIdentify(mIdentifyListener);
                    onReadyIdentify = true;
                }
            } catch (SpassInvalidStateException ise) {
                // Only type 1 shows the try-again toast and retries MSG_AUTH after 30000 ms; other
                // types and other exceptions end the attempt with no retry.
                if (ise.getType() == 1) {
                    Toast.makeText(DTPServiceAOD.this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_AUTH))
                            mHandler.removeMessages(MSG_AUTH);
                        Utils.log("active SpassInvalidStateException");
                        mHandler.sendEmptyMessageDelayed(MSG_AUTH, 30000L);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * onFinished chooses an action from the status and onCompleted then decides whether to queue
     * the next request; onReady and onStarted do nothing.
     */
    private SpassFingerprint.IdentifyListener mIdentifyListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            // Statuses 8 and 51 end the cycle: no restart, and a cancel is queued.
            if (eventStatus == 8 || eventStatus == 51) {
                continueRequest = false;
                if (mHandler != null) {
                    if (mHandler.hasMessages(MSG_CANCEL))
                        mHandler.removeMessages(MSG_CANCEL);
                    mHandler.sendEmptyMessage(MSG_CANCEL);
                }
            } else {
                // Statuses 16 and 12 press Home, and status 0 presses Home and also vibrates; each
                // needs virtual mode 1 and an unlocked keyguard. Any other status does nothing
                // here but still keeps the cycle going.
                if (eventStatus == 16 || eventStatus == 12) {
                    if (Utils.getVirtualMode(mContext) == 1 && !isLock()) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                    }
                } else if (eventStatus == 0) {
                    if (Utils.getVirtualMode(mContext) == 1 && !isLock()) {
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        Utils.vibrate(mContext);
                    }
                }
                continueRequest = true;
            }
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onCompleted() {
            // Clearing the flag first lets the queued MSG_AUTH reach the library again. With
            // continueRequest true and virtual mode 1 the next request starts 1500 ms later, so
            // identification repeats until a stopping status, a cancel or mode 0.
            onReadyIdentify = false;
            if (continueRequest && Utils.getVirtualMode(mContext) == 1) {
                if (mHandler.hasMessages(MSG_AUTH))
                    mHandler.removeMessages(MSG_AUTH);
                Utils.log("active onCompleted");
                mHandler.sendEmptyMessageDelayed(MSG_AUTH, 1500);
            }
        }
    };

    /**
     * Time of the last near proximity reading; 0 until the first one.
     */
    private long time = 0;
    private boolean isNear = false;
    /**
     * Reset to 0.1 on each registration, so the light > 0 check passes before the first light
     * event arrives.
     */
    private double light = 0.1;

    /**
     * The isRegisteredSensor check keeps a repeated REGISTER from adding the listener twice; the
     * flag is set even when neither sensor exists.
     */
    private void registerSensorProximity() {
        light = 0.1;
        if (!isRegisteredSensor && mSensorManager != null) {
            if (mProximity != null)
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            if (mLight != null)
                mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
            isRegisteredSensor = true;
        }
    }

    private BroadcastReceiver notifyEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || (intent.getAction() == null))
                return;
            String action = intent.getAction();

            // On products that deviceSupported accepts only a notification is shown; on other
            // products the sensors are registered 75 ms later through REGISTER. Both branches also
            // require Utils.isScreenOn to be true.
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                if (Utils.deviceSupported(Build.PRODUCT)) {
                    if (Utils.isScreenOn(mContext))
                        Utils.showNotification(context);
                } else {
                    if (Utils.isScreenOn(mContext) && mHandler != null) {
                        if (mHandler.hasMessages(REGISTER))
                            mHandler.removeMessages(REGISTER);
                        mHandler.sendEmptyMessageDelayed(REGISTER, REGISTER_TIME);
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // unregisterListener with only the listener drops both sensors at once.
                if (isRegisteredSensor && mSensorManager != null) {
                    mSensorManager.unregisterListener(DTPServiceAOD.this);
                    isRegisteredSensor = false;
                }
                Utils.cancelNotification(context);
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // After unlock the strip is attached unless the foreground package is a grant
                // activity, and a leftover systemui package is replaced by the home package, as in
                // the UPDATE_PACKAGE case.
                if (!Utils.isGrantActivity(currentPackage)) {
                    addViewDoubleTap();
                    if (currentPackage.equals("com.android.systemui")) {
                        currentPackage = Utils.getHomePackage(mContext);
                        Utils.log("ACTION_USER_PRESENT " + currentPackage);
                    }
                }
            } else if (action.equals("com.samsung.systemui.statusbar.COLLAPSED")) {
                // The collapse is handled 50 ms later through UPDATE_PACKAGE, after work already
                // queued on the same looper has run.
                if (mHandler != null) {
                    if (mHandler.hasMessages(UPDATE_PACKAGE))
                        mHandler.removeMessages(UPDATE_PACKAGE);
                    mHandler.sendEmptyMessageDelayed(UPDATE_PACKAGE, UPDATE_PACKAGE_TIME);
                }
            } else if ("vn.tb.doubletappro.settings.action".equals(action) && Utils.supportFingerprint(mContext)) {
                if (Utils.getVirtualMode(mContext) == 0) {
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_CANCEL))
                            mHandler.removeMessages(MSG_CANCEL);
                        mHandler.sendEmptyMessage(MSG_CANCEL);
                        Utils.log("SETTINGS_ACTION MSG_CANCEL");
                    }
                } else if (!onReadyIdentify) {
                    if (mHandler != null) {
                        if (mHandler.hasMessages(MSG_AUTH))
                            mHandler.removeMessages(MSG_AUTH);
                        mHandler.sendEmptyMessage(MSG_AUTH);
                        Utils.log("SETTINGS_ACTION MSG_AUTH");
                    }
                }
            }
        }
    };
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private Sensor mLight;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both sensors report through this one listener, so the branch is chosen by sensor type.
        Sensor source = event.sensor;
        if (source.getType() == Sensor.TYPE_LIGHT) {
            light = event.values[0];
        } else if (source.getType() == Sensor.TYPE_PROXIMITY) {
            // Any value below the sensor's maximum range counts as near.
            if (event.values[0] < mProximity.getMaximumRange()) {
                time = System.currentTimeMillis();
                isNear = true;
            } else {
                // Near periods from 250 to 2500 ms inclusive wake the screen. Example: near at
                // t=1000 and far at t=1600 gives 600 ms and wakes; far at t=1100 gives 100 ms and
                // does not. A far reading with no earlier near one measures from time 0, far above
                // 2500, so it never wakes.
                long duration = System.currentTimeMillis() - time;
                if (light > 0 && !Utils.deviceSupported(Build.PRODUCT) && Utils.isScreenOn(mContext)
                        && duration >= 250L && duration <= 2500L) {
                    turnOnScreen();
                }
                isNear = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * ACQUIRE_CAUSES_WAKEUP makes acquiring the lock turn the screen on, and ON_AFTER_RELEASE
     * keeps it on a little after release. The sleep blocks the calling thread for the 200 ms the
     * lock is held.
     */
    private void turnOnScreen() {
        Utils.vibrate(mContext);
        if (wakeLock != null)
            wakeLock.acquire();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    private PowerManager pm;
    /**
     * Created once in onCreate and acquired only inside turnOnScreen.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        // Either sensor may be null on hardware without it; the strip view is created here but
        // attached only later by addViewDoubleTap.
        super.onCreate();
        mContext = this;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "TH_WAKE_LOCK");

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.samsung.android.intent.action.FINGERPRINT_REMOVED");
        filter.addAction("vn.tb.doubletappro.settings.action");
        // The status-bar collapse action is listened for only when Utils.isSamSung() is true.
        if (Utils.isSamSung())
            filter.addAction("com.samsung.systemui.statusbar.COLLAPSED");
        if (notifyEnableReceiver != null && filter != null) {
            registerReceiver(notifyEnableReceiver, filter);
            isRegistered = true;
        }
        // Without fingerprint support mSpassFingerprint stays null, and startIdentify and
        // cancelIdentify then skip the library calls.
        if (Utils.supportFingerprint(mContext))
            initFingerprint();
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        createViewDoubleTap();
    }

    private WindowManager mWindowManager;

    /**
     * If initialize or the constructor throws, the exception is swallowed, mSpassFingerprint may
     * stay null and no MSG_AUTH is scheduled. On success in virtual mode 1 the first request is
     * queued 30000 ms later.
     */
    private void initFingerprint() {
        mSpass = new Spass();
        try {
            mSpass.initialize(this);
            mSpassFingerprint = new SpassFingerprint(this);
            if (Utils.supportFingerprint(mContext) && Utils.getVirtualMode(mContext) == 1) {
                if (mHandler != null) {
                    if (mHandler.hasMessages(MSG_AUTH))
                        mHandler.removeMessages(MSG_AUTH);
                    Utils.log("active initFingerprint");
                    mHandler.sendEmptyMessageDelayed(MSG_AUTH, 30000L);
                }
            }
        } catch (Exception e) {
        }
    }

    private boolean mDoubleTapAttached = false;

    /**
     * The attached flag keeps the same view from being added twice. The layout params are built
     * anew on each add, so the width follows the screen width at that moment.
     */
    private void addViewDoubleTap() {
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            if (mWindowManager != null) {
                mWindowManager.addView(mDoubleTapView, createLayoutParamsDoubleTap());
                mDoubleTapAttached = true;
            }
        }
    }

    /**
     * Clearing the flag lets a later addViewDoubleTap attach the view again.
     */
    private void removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.removeView(mDoubleTapView);
            mDoubleTapAttached = false;
        }
    }

    /**
     * Lets onDestroy unregister the receiver only when it was registered.
     */
    private boolean isRegistered = false;

    @Override
    public void onAccessibilityEvent(final AccessibilityEvent event) {
        if (event != null && event.getPackageName() != null) {
            String packageName = event.getPackageName().toString();
            // Only a change of package updates previousPackage. If the event has no class name,
            // currentActivity keeps the previous value.
            if (!packageName.equals(currentPackage)) {
                previousPackage = currentPackage;
                currentPackage = event.getPackageName().toString();
                if (event.getClassName() != null) {
                    currentActivity = event.getClassName().toString();
                }

                // While unlocked the strip is shown, except for grant activities and an
                // AlertDialog in the phone package, which remove it; a locked keyguard also
                // removes it.
                if (!isLock() && !Utils.isGrantActivity(currentPackage) && !(currentPackage.equals("com.android.phone") && currentActivity.equals("android.app.AlertDialog"))) {
                    addViewDoubleTap();
                } else {
                    removeViewDoubleTap();
                }
            }

            // Any event with a package name, changed or not, queues MSG_AUTH at once; the handler
            // then starts or cancels identification based on the new package.
            if (Utils.supportFingerprint(mContext) && Utils.getVirtualMode(mContext) == 1 && mHandler != null) {
                if (mHandler.hasMessages(MSG_AUTH))
                    mHandler.removeMessages(MSG_AUTH);
                mHandler.sendEmptyMessage(MSG_AUTH);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mContext = this;
        // Replaces any configured info, so only window-state changes are delivered; below Lollipop
        // touch exploration is requested, otherwise interactive windows are retrieved.
        AccessibilityServiceInfo mInfo = new AccessibilityServiceInfo();
        mInfo.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        mInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if (Utils.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP)
            mInfo.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        else
            mInfo.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(mInfo);
    }

    private boolean isLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard state is read fresh on every call.
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Start as empty strings so the equals calls in the handler, receiver and touch callbacks work
     * before the first event.
     */
    private String currentPackage = "";
    private String currentActivity = "";
    private String previousPackage = "";

    /**
     * Time of the last outside touch on the home screen or aodservice.
     */
    private long timeStart = 0;

    private void createViewDoubleTap() {
        mDoubleTapView = new View(this);
        mDoubleTapView.setOnTouchListener(new OnTouch(mContext) {
            @Override
            public void onTouchOutSide() {
                super.onTouchOutSide();

                // A touch completes a double tap when it comes under 250 ms after timeStart,
                // Utils.isScreenOff is true and the keyguard is unlocked; it locks only on the
                // home screen or aodservice. timeStart is updated after the check, so each touch
                // can close one pair and open the next. Example: touches at 0 and 200 ms lock; at
                // 0 and 300 ms they do not, and 300 becomes the new start.
                long currentTime = System.currentTimeMillis();
                if (currentTime - timeStart < 250L &&
                        Utils.isScreenOff(mContext) && !isLock()) {
                    Utils.log(currentPackage);
                    if (Utils.isHomeScreen(mContext, currentPackage) ||
                            currentPackage.equals("com.samsung.android.app.aodservice")) {
                        Utils.vibrate(mContext);
                        lockScreen();
                    }

                }
                if (Utils.isHomeScreen(mContext, currentPackage) ||
                        currentPackage.equals("com.samsung.android.app.aodservice")) {
                    timeStart = System.currentTimeMillis();
                }
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();

                Utils.log("vir = " + Utils.getVirtualMode(mContext));
                // && binds tighter than ||, so this reads as isHomeButton, or virtual mode 0
                // together with fingerprint support.
                if (Utils.isHomeButton(mContext)
                        || Utils.getVirtualMode(mContext) == 0
                        && Utils.supportFingerprint(mContext)) {
                    Utils.vibrate(mContext);
                    performGlobalAction(GLOBAL_ACTION_HOME);
                }
            }
        });

    }

    private WindowManager.LayoutParams createLayoutParamsDoubleTap() {
        // Half the screen width and navi_height tall; FLAG_NOT_FOCUSABLE leaves key input to the
        // window below, and FLAG_WATCH_OUTSIDE_TOUCH reports touches beyond the strip as outside
        // events.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Utils.getWidth(this) / 2,
                (int) getResources().getDimension(R.dimen.navi_height),
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return params;
    }

    private void lockScreen() {
        // ScreenService handles locking when isFingerprint is true; otherwise the device locks
        // only when isRegisterAdmin is true, and nothing happens when neither holds.
        if (Utils.isFingerprint(mContext)) {
            Intent intent = new Intent(mContext, ScreenService.class);
            startService(intent);
        } else if (Utils.isRegisterAdmin(mContext)) {
            Utils.lockDevice(mContext);
        }
    }

    /**
     * Returns null instead of throwing when the component is unknown; UPDATE_PACKAGE reads null as
     * the activity not existing in systemui.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            activityInfo = null;
        }
        return activityInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown runs in order: receiver, pending messages, running identify, sensors, then the
        // overlay view.
        if((notifyEnableReceiver != null) & isRegistered){
            unregisterReceiver(notifyEnableReceiver);
            isRegistered = false;
        }
        // Pending REGISTER and MSG_AUTH messages are dropped so that neither runs after destroy.
        mHandler.removeCallbacksAndMessages(null);
        cancelIdentify();
        if(isRegisteredSensor && mSensorManager != null){
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            isRegisteredSensor = false;
        }
        removeViewDoubleTap();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Sends a start request for this same service class when its task is removed.
        Intent intent = new Intent(this, getClass());
        startService(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Sends the same start request on every trim level.
        Intent intent = new Intent(this, getClass());
        startService(intent);

    }
}
