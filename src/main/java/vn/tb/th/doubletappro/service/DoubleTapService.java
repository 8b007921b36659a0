/*
 * An accessibility service that keeps a small invisible touch strip at the bottom centre of the
 * screen and turns touches on it, fingerprint-controller callbacks and proximity readings into
 * global actions, screen locks and short screen wake-ups. One Handler, with this service as its
 * callback, serializes the delayed work: the broadcast receiver, sensor listener and
 * FingerController callback post REGISTER, MSG_AUTH, DO_ACTION, REQUEST_WAKE and RELEASE_WAKE
 * messages, and handleMessage runs them. The receiver follows screen on/off and settings
 * broadcasts to show or hide the strip, start or stop fingerprint listening, and arm the proximity
 * sensor after the screen goes off. onCreate builds the handler, wake lock, sensors and receiver
 * that all later paths rely on, and onServiceConnected attaches the strip.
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
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Method;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.LockActivity;
import vn.tb.th.doubletappro.activity.OpenAppActivity;
import vn.tb.th.doubletappro.common.Utils;

/**
 * Handler.Callback makes handleMessage the handler's dispatcher, FingerInterface supplies onDone,
 * and SensorEventListener receives proximity and light readings.
 */
public class DoubleTapService extends AccessibilityService implements Handler.Callback, FingerController.FingerInterface, SensorEventListener {
    /**
     * Message codes for mHandler; handleMessage switches on msg.what alone, so every code in this
     * class must stay distinct.
     */
    private static final int RELEASE_WAKE = 2;
    private static final int REQUEST_WAKE = 3;
    private static final int REGISTER = 4;

    private static final int MSG_AUTH = 1000;
    private static final int DO_ACTION = 0x465;
    private static final int MSG_CANCEL = 1003;

    /**
     * Delays in milliseconds: REQUEST_WAKE_TIME delays MSG_AUTH after screen-on, RELEASE_WAKE_TIME
     * is how long turnOnScreen holds the wake lock, and REGISTER_TIME delays arming the proximity
     * sensor after screen-off.
     */
    private static final int REQUEST_WAKE_TIME = 200;
    private static final int RELEASE_WAKE_TIME = 300;
    private static final int REGISTER_TIME = 200;

    /**
     * Set once registration has been attempted, even when there is no proximity sensor, so
     * repeated REGISTER messages do nothing until screen-on or onDestroy clears it.
     */
    private boolean isRegisteredSensor = false;

    private Sensor mProximity;
    private SensorManager mSensorManager;

    /**
     * Last window that resolved to a real activity; they start as empty strings so the contains
     * checks never see null.
     */
    private String currentPackage = "";
    private String currentActivity = "";
    private Context mContext;
    private FingerController controller;
    private Handler mHandler;
    private PowerManager pm;

    private Sensor mLight;
    /**
     * time holds when the proximity sensor last read near; light holds the latest lux reading and
     * is reset to 0.1 on arming, so REQUEST_WAKE still wakes the screen if no light reading
     * arrives first.
     */
    private long time = 0;
    private double light = 0.1;

    private void registerSensorProximity() {
        light = 0.1;
        if (!isRegisteredSensor && mSensorManager != null) {
            if (mProximity != null) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            isRegisteredSensor = true;
        }
    }

    /**
     * Built in onCreate as non-reference-counted, so a single release undoes any number of
     * acquires.
     */
    private PowerManager.WakeLock wakeLock;

    private BroadcastReceiver notifyEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles every action added to the filter in onCreate; an action with no matching
            // branch is ignored.
            if (context != null && intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                // Removal of enrolled fingerprints switches the feature off by persisting ENABLE
                // as 0.
                if ("com.samsung.android.intent.action.FINGERPRINT_REMOVED".equals(action)) {
                    Utils.setInt(context, "ENABLE", 0);
                } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                    cancelFingerprint();
                    if (Utils.supportAod(mContext)) {
                        if (Utils.isScreenOn(mContext)) {
                            Utils.showNotification(context);
                        }
                    } else {
                        if (Utils.isScreenOn(mContext) && mHandler != null) {
                            if (mHandler.hasMessages(REGISTER)) {
                                mHandler.removeMessages(REGISTER);
                            }
                            mHandler.sendEmptyMessageDelayed(REGISTER, REGISTER_TIME);
                        }
                    }

                    // The strip is hidden and the controller is told it is no longer registered,
                    // so isRegisterFingered reads false after the screen turns back on.
                    if (mDoubleTapView != null) {
                        mDoubleTapView.setVisibility(View.GONE);
                    }

                    if (controller != null) {
                        controller.setRegister(false);
                    }
                } else if (action.equals(Intent.ACTION_SCREEN_ON) || Intent.ACTION_USER_PRESENT.equals(action)) {
                    // isNeedRegister already requires a non-null handler, so the mHandler calls
                    // inside this block cannot meet null.
                    if (!isLock() && Utils.isEnable(context) && isNeedRegister()) {
                        if (mHandler.hasMessages(MSG_AUTH)) {
                            mHandler.removeMessages(MSG_AUTH);
                        }
                        mHandler.sendEmptyMessageDelayed(MSG_AUTH, REQUEST_WAKE_TIME);

                        if (isRegisteredSensor && mSensorManager != null) {
                            mSensorManager.unregisterListener(DoubleTapService.this);
                            isRegisteredSensor = false;
                        }

                        if (!isLock() && mDoubleTapView != null && Utils.isScreenOn(mContext)) {
                            mDoubleTapView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs on every screen-on or unlock, even when the block above was skipped.
                    Utils.cancelNotification(context);
                } else if ("vn.tb.th.finger.actions_settings".equals(action)) {
                    if (Utils.isEnable(mContext)) {
                        if (mDoubleTapView != null) {
                            if (Utils.isScreenOn(mContext)) {
                                mDoubleTapView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (Utils.getTouch(mContext) > 0) {
                            requestFingerprint();
                        } else {
                            cancelFingerprint();
                        }
                    } else {
                        if (mDoubleTapView != null) {
                            mDoubleTapView.setVisibility(View.GONE);
                        }
                        cancelFingerprint();
                    }
                } else if ("com.samsung.systemui.statusbar.COLLAPSED".equals(action)) {
                    isSystemUI = false;
                } else if ("com.samsung.systemui.statusbar.EXPANDED".equals(action)) {
                    isSystemUI = true;
                } else if ("vn.tb.th.doubletapstar.show_notification".equals(action)) {
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                }
            }
        }
    };

    /**
     * True while the status bar is reported expanded; read only by the outside-touch branch of the
     * strip's touch listener.
     */
    private boolean isSystemUI = false;
    private WindowManager mWindowManager;
    /**
     * mDoubleTapAttached makes addViewDoubleTap and removeViewDoubleTap act once per attach;
     * isRegistered tracks the receiver so onDestroy unregisters it at most once.
     */
    private boolean mDoubleTapAttached = false;
    private boolean isRegistered = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor source = event.sensor;
        if (source.getType() == Sensor.TYPE_LIGHT) light = event.values[0];
        else if (source.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading below the sensor's maximum range counts as near.
            if (event.values[0] < mProximity.getMaximumRange()) {
                time = System.currentTimeMillis();
            } else {
                // Example: near at 1000 ms and far at 1800 ms gives 800, inside 250 to 2500, so it
                // qualifies; far at 1100 gives 100 and is ignored.
                long interval = System.currentTimeMillis() - time;
                if (!Utils.supportAod(mContext) && Utils.isScreenOn(mContext) && interval >= 250 && interval <= 2500) {
                    // With Utils.isPocket true the light sensor is sampled first and REQUEST_WAKE
                    // decides 200 ms later from the latest reading, so a covered, dark sensor does
                    // not wake the screen.
                    if (Utils.isPocket(mContext)) {
                        if (mLight != null) {
                            mSensorManager.registerListener(DoubleTapService.this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(REQUEST_WAKE, 200);
                        }
                    } else {
                        turnOnScreen();
                    }
                }
            }
        }
    }

    /**
     * Wakes the screen by acquiring a wake lock created with ACQUIRE_CAUSES_WAKEUP and
     * ON_AFTER_RELEASE, then schedules its release.
     */
    private void turnOnScreen() {
        Utils.vibrate(mContext, Utils.getVibrate(mContext));
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        if (mHandler != null) {
            // Replacing any pending RELEASE_WAKE means repeated calls keep the lock until 300 ms
            // after the last one.
            if (mHandler.hasMessages(RELEASE_WAKE)) {
                mHandler.removeMessages(RELEASE_WAKE);
            }
            mHandler.sendEmptyMessageDelayed(RELEASE_WAKE, RELEASE_WAKE_TIME);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (mContext != null && event != null && event.getPackageName() != null && event.getClassName() != null) {
            String packageName = event.getPackageName().toString();
            String className = event.getClassName().toString();
            // Windows that are not activities, such as dialogs, leave currentPackage and
            // currentActivity unchanged.
            if (isActivity(new ComponentName(packageName, className))) {
                currentPackage = event.getPackageName().toString();
                currentActivity = event.getClassName().toString();
                if (Utils.isEnable(mContext) && !isLock()) {
                    // Excluded apps, fingerprint or biometric screens, and an incoming call while
                    // the controller is registered all stop listening; otherwise listening starts
                    // now unless an MSG_AUTH is already pending, so a delayed request is not
                    // doubled.
                    if (Utils.isExceptionApp(mContext, currentPackage) || currentActivity.contains("BiometricsAuthenticationActivity") || currentActivity.contains("fingerprint.RegisterFingerprint")
                            || (Utils.isIncomingCall(mContext) && controller != null && controller.isRegistered())) {
                        cancelFingerprint();
                    } else if (mHandler != null && !mHandler.hasMessages(MSG_AUTH)) {
                        requestFingerprint();
                    }
                }
            }

            // Runs for every event with package and class names, activity or not; the strip hides
            // over permission-grant screens, the phone app's dialogs and recents, and shows
            // elsewhere.
            if (Utils.isGrantActivity(packageName) || (packageName.equals("com.android.phone") && className.equals("android.app.AlertDialog")) || className.equals("com.android.systemui.recents.RecentsActivity")) {
                mDoubleTapView.setVisibility(View.GONE);
            } else {
                mDoubleTapView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(config);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // onCreate also builds a strip, but mWindowManager is still null then, so addViewDoubleTap
        // skips it; the view created here replaces it and is the one attached.
        createViewDoubleTap();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case REGISTER:
                registerSensorProximity();
                break;
            case RELEASE_WAKE:
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                break;
            case REQUEST_WAKE:
                // A light reading above 0 is taken as not being in a dark pocket; for example a
                // reading of 0 leaves the screen off.
                if (light > 0.0) {
                    turnOnScreen();
                }
                // In pocket mode the light sensor is unregistered after this one check, so light
                // readings stop until the next wave.
                if (Utils.isPocket(mContext) && mLight != null) {
                    mSensorManager.unregisterListener(DoubleTapService.this, mLight);
                }
                break;
            case DO_ACTION:
                if (Utils.isEnable(mContext)) {
                    // Runs the configured tap action; type 0 marks it as a tap for
                    // OpenAppActivity.
                    doAction(Utils.getTouch(mContext), 0);
                }
                break;
            case MSG_AUTH:
                if (!isLock()) {
                    requestFingerprint();
                }
                break;
            case MSG_CANCEL:
                cancelFingerprint();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Starts fingerprint listening through the controller, if one exists.
     */
    public void requestFingerprint() {
        if (controller != null) {
            controller.register();
        }
    }

    /**
     * Drops any pending MSG_AUTH before unregistering, so a delayed request cannot re-register
     * listening after the cancel.
     */
    public void cancelFingerprint() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_AUTH)) {
                mHandler.removeMessages(MSG_AUTH);
            }
        }
        if (controller != null) {
            controller.unRegister();
        }
    }

    /**
     * Every condition must hold: unlocked, not already listening, no MSG_AUTH pending, not in an
     * excluded app or a fingerprint/biometric screen, and no incoming call.
     */
    private boolean isNeedRegister() {
        return !isLock() && !isRegisterFingered() && mHandler != null && !mHandler.hasMessages(MSG_AUTH) && !Utils.isExceptionApp(mContext, currentPackage) && !currentActivity.contains("BiometricsAuthenticationActivity") && !currentActivity.contains("fingerprint.RegisterFingerprint") && !Utils.isIncomingCall(mContext);
    }

    public boolean isRegisterFingered() {
        return controller != null && controller.isRegistered();
    }

    /**
     * Persists the enable flag; disabling also removes pending MSG_AUTH so no delayed request
     * restarts listening.
     */
    public void enableApp(boolean enable) {
        if (enable) {
            Utils.setInt(mContext, "ENABLE", 1);
            requestFingerprint();
        } else {
            Utils.setInt(mContext, "ENABLE", 0);
            if (mHandler != null) {
                if (mHandler.hasMessages(MSG_AUTH)) {
                    mHandler.removeMessages(MSG_AUTH);
                }
            }
            cancelFingerprint();
        }
    }

    private void lockScreen() {
        Utils.vibrate(mContext, Utils.getVibrate(mContext));
        // Lock type 0 starts ScreenService; any other type uses device admin when registered and
        // falls back to LockActivity, which needs FLAG_ACTIVITY_NEW_TASK when started from a
        // service.
        if (Utils.getLockType(this) == 0) {
            Intent intent = new Intent(mContext, ScreenService.class);
            startService(intent);
        } else {
            if (Utils.isRegisterAdmin(mContext)) {
                Utils.lockDevice(mContext);
            } else {
                startActivity(new Intent(this, LockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is created here with this service as callback, so all messages run on the
        // thread that runs onCreate.
        mContext = this;
        mHandler = new Handler(this);

        // controller stays null without fingerprint support; every use of it checks for null.
        if (Utils.supportFingerprint(mContext)) {
            controller = new FingerController(this);
        }

            pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TH_WAKE_LOCK");
            // Without reference counting, RELEASE_WAKE releases the lock no matter how many
            // turnOnScreen calls acquired it.
            wakeLock.setReferenceCounted(false);

            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (mSensorManager != null) {
                mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction("vn.tb.th.finger.actions_settings");
            filter.addAction("vn.tb.th.finger.action_requestfinger");
            filter.addAction("com.samsung.systemui.statusbar.COLLAPSED");
            filter.addAction("com.samsung.systemui.statusbar.EXPANDED");
            filter.addAction("vn.tb.th.doubletapstar.show_notification");
            filter.addAction("com.samsung.android.intent.action.FINGERPRINT_REMOVED");

            // The receiver is registered once here and unregistered in onDestroy, guarded by
            // isRegistered.
            if (notifyEnableReceiver != null && filter != null) {
                registerReceiver(notifyEnableReceiver, filter);
                isRegistered = true;
            }

            createViewDoubleTap();
    }


    /**
     * The invisible strip added to the window manager; its touch listener turns gestures into
     * actions.
     */
    private View mDoubleTapView;

    /**
     * Builds a new strip view with its touch and system UI listeners, then tries to attach it.
     */
    private void createViewDoubleTap() {
        mDoubleTapView = new View(this);
        mDoubleTapView.setOnTouchListener(new View.OnTouchListener() {
            private boolean touchDown = false;
            private float downY;
            private long timeStart = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw Y is screen-relative, so the swipe distance is not affected by where
                        // the strip sits.
                        downY = event.getRawY();
                        touchDown = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchDown = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchDown) {
                            // Swipe-up fires once the finger has moved up more than the min_height
                            // dimension, and at most once per press because touchDown is then
                            // cleared.
                            if (downY - event.getRawY() > getResources().getDimension(R.dimen.min_height)) {
                                // When a tap action is configured the swipe fires only if a
                                // DO_ACTION is still pending, and it takes that action's place;
                                // onDone delays DO_ACTION by 150 ms when a swipe action is set,
                                // which opens this window.
                                if (Utils.getTouch(mContext) > 0) {
                                    if (mHandler != null && mHandler.hasMessages(DO_ACTION)) {
                                        mHandler.removeMessages(DO_ACTION);
                                        if (Utils.isEnable(mContext) && !isLock()) {
                                            doAction(Utils.getSwipeUp(mContext), 1);
                                        }
                                    }
                                } else {
                                    if (Utils.isEnable(mContext) && !isLock()) {
                                        doAction(Utils.getSwipeUp(mContext), 1);
                                    }
                                }
                                touchDown = false;
                            }
                        } else {
                            // Returns false for a move with no press recorded; every other event
                            // is consumed.
                            return consumed;
                        }
                        break;
                    // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the strip here; two within
                    // 200 ms count as a double tap, for example at 1000 and 1150 ms gives 150 and
                    // may lock, while a third at 1400 ms compares with 1150 and does not.
                    case MotionEvent.ACTION_OUTSIDE:
                        if (System.currentTimeMillis() - timeStart < 200) {
                            Utils.log("Utils.isScreenOff(mContext) " + Utils.isScreenOff(mContext));
                            if (mContext != null && Utils.isHomeScreen(mContext, currentPackage) && !isSystemUI && Utils.isScreenOff(mContext) && !isLock()) {
                                lockScreen();
                            }
                        }
                        // Updated on every outside touch, so each tap is measured against the one
                        // just before it.
                        timeStart = System.currentTimeMillis();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // While the feature is enabled the strip hides when the fullscreen flag is set and shows
        // otherwise.
        mDoubleTapView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (Utils.isEnable(getApplicationContext())) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        if (mDoubleTapView != null) {
                            mDoubleTapView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (mDoubleTapView != null) {
                            mDoubleTapView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        addViewDoubleTap();
    }

    /**
     * Attaches only once and only after mWindowManager is set.
     */
    public void addViewDoubleTap() {
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.addView(mDoubleTapView, createLayoutParamsDoubleTap());
            mDoubleTapAttached = true;
        }
    }

    private WindowManager.LayoutParams createLayoutParamsDoubleTap() {
        // The strip is one third of Utils.getWidth wide and navi_height tall, never takes focus,
        // and is anchored bottom centre.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(Utils.getWidth(mContext) / 3, (int) getResources().getDimension(R.dimen.navi_height), WindowManager.LayoutParams.TYPE_TOAST, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        return params;
    }

    /**
     * getActivityInfo throws for components that are not activities; any exception yields false.
     */
    private boolean isActivity(ComponentName componentName) {
        boolean result = false;
        try {
            if (getPackageManager().getActivityInfo(componentName, 0) != null) result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * True while the keyguard is locked.
     */
    private boolean isLock() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    /**
     * Set by each onDone call and read by doAction to decide on haptic feedback.
     */
    boolean needVibrate = false;

    // type: 0 for a tap, 1 for a swipe up; passed on to OpenAppActivity
    private void doAction(int action, int type) {
        // Codes 1 to 7 select an action; 0 does nothing and skips the vibration, and other codes
        // only vibrate when asked.
        if (action != 0 && needVibrate) {
            Utils.vibrate(mContext, Utils.getVibrate(mContext));
        }
        switch (action) {
            case 1:
                performGlobalAction(GLOBAL_ACTION_BACK);
                break;
            case 2:
                performGlobalAction(GLOBAL_ACTION_HOME);
                break;
            case 3:
                performGlobalAction(GLOBAL_ACTION_RECENTS);
                break;
            case 4:
                captureScreen();
                break;
            case 5:
                performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                break;
            case 6:
                performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                break;
            case 7:
                // type tells OpenAppActivity whether a tap (0) or a swipe-up (1) started it.
                Intent intent = new Intent(mContext, OpenAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("SET_APP", type);
                startActivity(intent);
                break;
        }
    }


    /**
     * Hands screen capture to OpenAppActivity with SET_APP 2, apart from the 0 and 1 that doAction
     * passes.
     */
    private void captureScreen() {
        if (mContext != null) {
            Intent intent = new Intent(mContext, OpenAppActivity.class);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("SET_APP", 2);
                startActivity(intent);
            }
        }
    }

    /**
     * Reaches the status bar service by reflection: gets its binder from ServiceManager, loads the
     * interface named by its descriptor, and takes the first nested class as the one with
     * asInterface; any failure is printed and ignored.
     */
    private void openRecent() {
        try {
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder retbinder = (IBinder) getService.invoke(serviceManagerClass, "statusbar");
            Class<?> statusBarClass = Class.forName(retbinder.getInterfaceDescriptor());
            Object statusBarObject = statusBarClass.getClasses()[0].getMethod("asInterface", IBinder.class).invoke(null, new Object[]{retbinder});
            Method toggleRecentApps = statusBarClass.getMethod("toggleRecentApps");
            toggleRecentApps.setAccessible(true);
            toggleRecentApps.invoke(statusBarObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Calls StatusBarManager.expandSettingsPanel through reflection; failures are logged, not
     * thrown.
     */
    private void openQuickSettings() {
        try {
            Object service = getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method expand = statusBarManager.getMethod("expandSettingsPanel");
            expand.invoke(service);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    /**
     * Calls StatusBarManager.expandNotificationsPanel through reflection; failures are logged.
     */
    private void openNotification() {
        try {
            Object sbservice = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showsb = statusbarManager.getMethod("expandNotificationsPanel");
            showsb.invoke(sbservice);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    /**
     * Calls StatusBarManager.collapsePanels through reflection; failures are logged.
     */
    private void closeQuickSettings() {
        try {
            Object service = getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(service);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing the music volume.
     */
    private void showVolumePanel() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Starts the home screen through the MAIN/HOME intent, which needs a new task from a service.
     */
    private void comebackHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Detaches only a strip that is currently attached.
     */
    public void removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.removeView(mDoubleTapView);
            mDoubleTapAttached = false;
        }
    }

    @Override
    public void onDestroy() {
        // The receiver goes first so no broadcast can post to a handler that is about to be
        // cleared.
        if (notifyEnableReceiver != null & isRegistered) {
            unregisterReceiver(notifyEnableReceiver);
            isRegistered = false;
        }
        if (mHandler != null) {
            mHandler.removeMessages(MSG_AUTH);
            mHandler.removeMessages(REGISTER);
        }
        if (mHandler != null) {
            // The queued MSG_CANCEL keeps its handler reference after the field is set to null, so
            // it still runs later and cancels listening.
            mHandler.sendEmptyMessage(MSG_CANCEL);
        }
        mHandler = null;
        if (isRegisteredSensor && mSensorManager != null) {
            mSensorManager.unregisterListener(DoubleTapService.this);
            isRegisteredSensor = false;
        }
        // The strip is detached before the controller is destroyed and listening cancelled.
        removeViewDoubleTap();
        if (Utils.supportFingerprint(mContext)) {
            if (controller != null) {
                controller.destroy();
            }
            cancelFingerprint();
        }
        super.onDestroy();
    }

    @Override
    public void onDone(int time, boolean doAction, boolean vibrate) {
        needVibrate = vibrate;
        if (!Utils.isEnable(mContext) || Utils.isExceptionApp(mContext, currentPackage) || currentActivity.contains("BiometricsAuthenticationActivity") || currentActivity.contains("fingerprint.RegisterFingerprint")) {
            return;
        }

        // A positive time reschedules listening that many milliseconds later, but only while the
        // controller is not registered.
        if (time > 0 && mHandler != null) {
            if (!isRegisterFingered()) {
                if (mHandler.hasMessages(MSG_AUTH)) {
                    mHandler.removeMessages(MSG_AUTH);
                }
                mHandler.sendEmptyMessageDelayed(MSG_AUTH, time);
            }
        }
        // Schedules the tap action unless there is an incoming call or one is already pending;
        // with a swipe-up action set it waits 150 ms so a swipe on the strip can replace it.
        if (mContext != null && !Utils.isIncomingCall(mContext) && doAction && mHandler != null && !mHandler.hasMessages(DO_ACTION)) {
            if (Utils.getSwipeUp(mContext) != 0) {
                mHandler.sendEmptyMessageDelayed(DO_ACTION, 150);
            } else {
                mHandler.sendEmptyMessage(DO_ACTION);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
