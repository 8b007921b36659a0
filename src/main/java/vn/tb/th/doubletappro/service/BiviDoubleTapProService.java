/*
 * Turns touches on a small invisible overlay at the bottom center of the screen into actions: two
 * outside touches less than 200 ms apart can lock the device, and upward swipes run a configured
 * global action. Screen on and off broadcasts drive when the proximity and light sensors are
 * listened to. A short cover and uncover of the proximity sensor while they are registered can
 * wake the screen. The same broadcasts, window events and FingerController callbacks start or stop
 * fingerprint listening. Delayed work goes through a Handler whose callback is this service, keyed
 * by the message codes below.
 */
package vn.tb.th.doubletappro.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Method;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.LockActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.myview.MyOnTouchListener;

public class BiviDoubleTapProService extends AccessibilityService implements SensorEventListener,
        Handler.Callback,
        FingerController.FingerInterface {
    /**
     * Message codes handled in handleMessage; each is posted to mHandler, usually after first
     * removing or checking for a pending message with the same code.
     */
    private static final int MSG_AUTH = 1000;
    private static final int MSG_CANCEL = 1003;
    private static final int RELEASE_WAKE = 0x02;
    private static final int REGISTER = 0x04;
    /**
     * Delays in milliseconds: the wake lock is released 300 ms after turnOnScreen, and sensors are
     * registered 200 ms after a screen-off broadcast.
     */
    private static final int RELEASE_WAKE_TIME = 300;
    private static final int REGISTER_TIME = 200;
    /**
     * Overlay view built in createViewDoubleTap; it is hidden on screen off and shown again on
     * screen on, unlock or window changes.
     */
    private View mDoubleTapView;
    private PowerManager.WakeLock wakeLock;
    private boolean isRegisteredSensor = false;
    private SensorManager mSensorManager;
    /**
     * Time of the last "near" proximity reading, used to measure how long the sensor stayed
     * covered.
     */
    private long time = 0;
    /**
     * Last light reading; it is reset to 0.1 on each registration, so without a light listener the
     * light > 0 test in onSensorChanged still passes.
     */
    private double light = 0.1;
    private Sensor mProximity;
    private Sensor mLight;
    private Context mContext;
    private Handler mHandler;
    private FingerController controller;
    private PowerManager pm;

    /**
     * Registers at most once until ACTION_SCREEN_ON or onDestroy clears isRegisteredSensor; the
     * light sensor is only added in pocket mode, where a reading of 0 blocks waking.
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

    /**
     * Set in onCreate and onServiceConnected and cleared in onDestroy.
     */
    private static BiviDoubleTapProService instance;

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor source = event.sensor;
        if (source.getType() == Sensor.TYPE_LIGHT) {
            light = event.values[0];
        } else if (source.getType() == Sensor.TYPE_PROXIMITY) {
            // A value below the sensor's maximum range counts as covered; only the start of the
            // covered period is recorded here.
            if (event.values[0] < mProximity.getMaximumRange()) {
                time = System.currentTimeMillis();
            } else {
                // proximity sensor was covered briefly: wake the screen
                long interval = System.currentTimeMillis() - time;
                // Example: covered at t=10000 and uncovered at t=11000 gives interval 1000, inside
                // 250..2500, so the screen wakes; 100 ms or 3000 ms is ignored, as is any light
                // reading of 0.
                if (light > 0 && !Utils.supportAod(mContext) && Utils.isScreenOn(mContext) && interval >= 250 && interval <= 2500) {
                    turnOnScreen();
                }
            }
        }

    }

    /**
     * Vibrates, then holds a screen wake lock created with ACQUIRE_CAUSES_WAKEUP; the lock is not
     * reference counted, so repeated acquires never stack and a single release drops it.
     */
    private void turnOnScreen() {
        Utils.vibrate(mContext, Utils.getVibrate(mContext));
        if (wakeLock != null) {
            wakeLock.acquire();
        }
        if (mHandler != null) {
            // Replacing the pending release restarts the 300 ms countdown from the latest wake
            // instead of releasing early.
            if (mHandler.hasMessages(RELEASE_WAKE)) {
                mHandler.removeMessages(RELEASE_WAKE);
            }
            mHandler.sendEmptyMessageDelayed(RELEASE_WAKE, RELEASE_WAKE_TIME);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestFingerprint() {
        // Runs only with fingerprint support, the home-button setting on and a controller present;
        // a pending MSG_AUTH is dropped so a delayed retry does not register again right after
        // this.
        if (Utils.supportFingerprint(mContext) && Utils.isHomeButton(mContext) && controller != null) {
            if (mHandler != null && mHandler.hasMessages(MSG_AUTH)) {
                mHandler.removeMessages(MSG_AUTH);
            }
            controller.register();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void cancelFingerprint() {
        if (Utils.supportFingerprint(mContext)) {
            // Dropping a pending MSG_AUTH keeps a retry scheduled by onDone from registering again
            // after the cancel.
            if (mHandler != null && mHandler.hasMessages(MSG_AUTH)) {
                mHandler.removeMessages(MSG_AUTH);
            }
            if (controller != null) {
                controller.unRegister();
            }
        }

    }

    /**
     * The handler was created in onCreate with this callback. MSG_AUTH checks the keyguard when
     * the message is delivered, not when it was posted, so a retry queued before locking does
     * nothing. Returning true marks every message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case RELEASE_WAKE:
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                break;
            case REGISTER:
                registerSensorProximity();
                break;
            case MSG_AUTH:
                if (!isLock()) {
                    requestFingerprint();
                }
                break;
            case MSG_CANCEL:
                cancelFingerprint();
                break;
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate() {
        super.onCreate();
        mContext = this;
        instance = this;
        // The handler must exist before the receiver is registered, because broadcast branches
        // post to it.
        mHandler = new Handler(this);
        if (Utils.supportFingerprint(this)) {
            // The controller is only created when fingerprint is supported, which is why every
            // later use checks it for null.
            controller = new FingerController(this);
        }
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "TH_WAKE_LOCK");
        // With reference counting off, a release always frees the lock, however many times
        // turnOnScreen acquired it.
        wakeLock.setReferenceCounted(false);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction("com.samsung.android.intent.action.FINGERPRINT_REMOVED");
        filter.addAction("com.samsung.systemui.statusbar.COLLAPSED");
        filter.addAction("com.samsung.systemui.statusbar.EXPANDED");
        filter.addAction("vn.tb.th.doubletapstar.update");
        filter.addAction("vn.tb.th.doubletapstar.unregister");
        filter.addAction("vn.tb.th.doubletapstar.register");
        // isRegistered records the registration so onDestroy unregisters the receiver only once.
        if (notifyEnableReceiver != null & filter != null) {
            registerReceiver(notifyEnableReceiver, filter);
            isRegistered = true;
        }

        if (Utils.isHomeButton(this) && controller != null) {
            controller.register();
        }
        // The window manager must be set before createViewDoubleTap, because addViewDoubleTap
        // skips attaching when it is null.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        createViewDoubleTap();

    }

    private BroadcastReceiver notifyEnableReceiver = new BroadcastReceiver() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null)
                return;
            String action = intent.getAction();
            // Stores 0 under "HOME_BUTTON" when the system reports a removed fingerprint.
            if ("com.samsung.android.intent.action.FINGERPRINT_REMOVED".equals(action)) {
                Utils.setInt(context, "HOME_BUTTON", 0);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // With always-on display support, sensors are only scheduled in pocket mode and
                // fingerprint listening is canceled; otherwise they are scheduled when pocket mode
                // or the isScreenOn setting is on.
                if (Utils.supportAod(mContext)) {
                    if (Utils.isScreenOn(mContext)) {
                        Utils.showNotification(context);
                    }
                    if (Utils.isPocket(mContext)) {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(REGISTER)) {
                                mHandler.removeMessages(REGISTER);
                            }
                            // Removing first means several screen-off broadcasts within 200 ms
                            // lead to a single registration.
                            mHandler.sendEmptyMessageDelayed(REGISTER, REGISTER_TIME);
                        }
                    }
                    if (Utils.isHomeButton(mContext)) {
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_CANCEL);
                        }
                    }
                } else {
                    if (Utils.isPocket(mContext) || Utils.isScreenOn(mContext)) {
                        if (mHandler != null) {
                            if (mHandler.hasMessages(REGISTER)) {
                                mHandler.removeMessages(REGISTER);
                            }
                            mHandler.sendEmptyMessageDelayed(REGISTER, REGISTER_TIME);
                        }
                    }
                }
                // The overlay is hidden while the screen is off, so it takes no touches then.
                if (mDoubleTapView != null) {
                    mDoubleTapView.setVisibility(View.GONE);
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Unregistering and clearing the flag lets the next screen-off register the
                // sensors again.
                if (isRegisteredSensor && mSensorManager != null) {
                    mSensorManager.unregisterListener(BiviDoubleTapProService.this);
                    isRegisteredSensor = false;
                }
                // Fingerprint registration is queued only when unlocked, the home-button setting
                // is on, the controller is not yet registered and no request is already pending.
                if (!isLock() && Utils.isHomeButton(mContext) && controller != null && !controller.isRegistered()) {
                    if (mHandler != null && !mHandler.hasMessages(MSG_AUTH)) {
                        mHandler.sendEmptyMessage(MSG_AUTH);
                    }
                }
                Utils.cancelNotification(context);
                // The overlay stays hidden while the keyguard is locked; ACTION_USER_PRESENT shows
                // it once the user unlocks.
                if (!isLock() && mDoubleTapView != null) {
                    mDoubleTapView.setVisibility(View.VISIBLE);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mDoubleTapView != null) {
                    mDoubleTapView.setVisibility(View.VISIBLE);
                }
                if (!isLock() && Utils.isHomeButton(mContext) && controller != null && !controller.isRegistered()) {
                    if (mHandler != null && !mHandler.hasMessages(MSG_AUTH)) {
                        mHandler.sendEmptyMessage(MSG_AUTH);
                    }
                }
            } else if ("com.samsung.systemui.statusbar.COLLAPSED".equals(action)) {
                // isSystemUI tracks whether the status bar panel is open; onTouchOutSide skips
                // locking while it is true.
                isSystemUI = false;
            } else if ("com.samsung.systemui.statusbar.EXPANDED".equals(action)) {
                isSystemUI = true;
            } else if ("vn.tb.th.doubletapstar.update".equals(action)) {
                // Re-applies the layout after the swipe settings change, switching between the 1x1
                // and bar-sized windows.
                updateViewDoubleTap();
            } else if ("vn.tb.th.doubletapstar.register".equals(action)) {
                requestFingerprint();
            } else if ("vn.tb.th.doubletapstar.unregister".equals(action)) {
                cancelFingerprint();
            }


        }
    };

    private boolean isSystemUI = false;

    private WindowManager mWindowManager;
    private boolean mDoubleTapAttached = false;

    private boolean isRegistered = false;

    /**
     * mDoubleTapAttached keeps the view from being added twice. When both swipe actions are 0,
     * only outside touches are needed, so a 1x1 window is used; otherwise a bar sized for swiping
     * is used.
     */
    public void addViewDoubleTap() {
        Utils.log("addViewDoubleTap");
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            if (mWindowManager != null) {
                if (Utils.getSwipeUp(mContext) == 0
                        && Utils.getSwipeUpFar(mContext) == 0) {
                    mWindowManager.addView(mDoubleTapView,
                            createLayoutParamsDoubleTapOnly());
                } else {
                    mWindowManager.addView(mDoubleTapView,
                            createLayoutParamsDoubleTap());
                }
                mDoubleTapAttached = true;
            }
        }
    }

    /**
     * Only acts on an attached view; a view that was never added cannot have its layout updated.
     */
    public void updateViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            if (mWindowManager != null) {
                if (Utils.getSwipeUp(mContext) == 0
                        && Utils.getSwipeUpFar(mContext) == 0) {
                    mWindowManager.updateViewLayout(mDoubleTapView,
                            createLayoutParamsDoubleTapOnly());
                } else {
                    mWindowManager.updateViewLayout(mDoubleTapView,
                            createLayoutParamsDoubleTap());
                }
            }
        }
    }

    public void removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.removeView(mDoubleTapView);
            mDoubleTapAttached = false;
        }
    }


    /**
     * Picks one lock path in priority order: ScreenService when the fingerprint setting is on,
     * device-admin locking when registered, otherwise LockActivity started as a new task from this
     * service context.
     */
    private void lockScreen() {
        Utils.vibrate(mContext, Utils.getVibrate(mContext));
        if (Utils.isFingerprint(mContext)) {
            Intent intent = new Intent(mContext, ScreenService.class);
            startService(intent);
        } else if (Utils.isRegisterAdmin(mContext)) {
            Utils.lockDevice(mContext);
        } else {
            startActivity(new Intent(this, LockActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * True only when PackageManager resolves the component as an activity; a lookup failure, such
     * as for a dialog or widget class name, is swallowed and gives false.
     */
    private boolean isActivity(ComponentName component) {
        boolean isActivity = false;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(component, 0);
            if (info != null) {
                isActivity = true;
            }
        } catch (Exception e) {
        }
        return isActivity;
    }

    private boolean isLock() {
        // Reports the keyguard state; many paths use it to avoid showing the overlay or asking for
        // a fingerprint on the lock screen.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    private void createViewDoubleTap() {
        mDoubleTapView = new View(this);
        mDoubleTapView.setOnTouchListener(new MyOnTouchListener(mContext) {
            @Override
            public void onTouchOutSide(MotionEvent motionEvent) {
                // timeStart holds the time of the previous call, so two calls under 200 ms apart
                // form a double tap. Example: calls at t=1000 and t=1150 give 150 ms, so the lock
                // conditions are checked. A third call at t=1300 pairs with 1150 again.
                if ((System.currentTimeMillis() - timeStart) < 200) {
                    Utils.log("isSystemUI " + isSystemUI);
                    // Locks only on the home screen with the status bar panel closed, the
                    // isScreenOff setting on, and the keyguard unlocked. The KakaoTalk check also
                    // stops it when that app exists and is in the foreground.
                    if (Utils.isHomeScreen(mContext, currentPackage) && !isSystemUI
                            && Utils.isScreenOff(mContext)
                            && !isLock()
                            && !(Utils.kakaoExist(mContext) && "com.kakao.talk".equals(Utils.getForeground(mContext)))) {
                        lockScreen();
                    }
                }
                timeStart = System.currentTimeMillis();
                super.onTouchOutSide(motionEvent);
            }

            @Override
            public void onSwipeUpNear() {
                // Each swipe runs the action code stored for it; code 0 just passes through
                // performAction without effect.
                performAction(Utils.getSwipeUp(mContext));
                super.onSwipeUpNear();
            }

            @Override
            public void onSwipeUpFar() {
                performAction(Utils.getSwipeUpFar(mContext));
                super.onSwipeUpFar();
            }
        });
        addViewDoubleTap();

    }

    private void openRecent() {
        try {
            // Reaches the hidden "statusbar" binder through ServiceManager and loads the interface
            // class named by its descriptor. It calls asInterface on that class's first nested
            // class, then invokes toggleRecentApps on the result; any failure is printed and
            // ignored.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getMethod("getService", String.class);
            IBinder retbinder = (IBinder) getService.invoke(
                    serviceManagerClass, "statusbar");
            Class<?> statusBarClass = Class.forName(retbinder
                    .getInterfaceDescriptor());
            Object statusBarObject = statusBarClass.getClasses()[0].getMethod(
                    "asInterface", IBinder.class).invoke(null,
                    new Object[]{retbinder});
            Method toggleRecentApps = statusBarClass.getMethod("toggleRecentApps");
            toggleRecentApps.setAccessible(true);
            toggleRecentApps.invoke(statusBarObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openQuickSettings() {
        try {
            // Calls the hidden StatusBarManager method reflectively on the "statusbar" system
            // service; failures are only logged.
            Object statusBarService = getSystemService("statusbar");

            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method expand = statusBarManager.getMethod("expandSettingsPanel");
            expand.invoke(statusBarService);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    private void openNotification() {
        try {
            // Same reflective path as openQuickSettings, using expandNotificationsPanel.
            Object sbservice = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method showsb = statusbarManager.getMethod("expandNotificationsPanel");
            showsb.invoke(sbservice);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    private void closeQuickSettings() {
        try {
            // Same reflective path, using collapsePanels to close either panel.
            Object statusBarService = getSystemService("statusbar");

            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusBarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ce) {
            Utils.log(ce.toString());
        }
    }

    private void performAction(int action) {
        // Nothing happens during an incoming call. Codes 1 to 6 map to Home, Recents, volume
        // panel, power dialog, notifications and quick settings. Any other nonzero code, such as
        // 7, vibrates but does nothing else.
        if (!Utils.isIncomingCall(mContext)) {
            // 0 means no action configured
            if (action != 0) {
                Utils.vibrate(mContext, Utils.getVibrate(mContext));
            }
            switch (action) {
                case 1:
                    performGlobalAction(GLOBAL_ACTION_HOME);
                    break;
                case 2:
                    performGlobalAction(GLOBAL_ACTION_RECENTS);
                    break;
                case 3:
                    showVolumePanel();
                    break;
                case 4:
                    performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                    break;
                case 5:
                    performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                    break;
                case 6:
                    performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                    break;
            }
        }
    }

    private void showVolumePanel() {
        // ADJUST_SAME with FLAG_SHOW_UI shows the volume panel for the music stream without
        // changing the level.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                AudioManager.ADJUST_SAME,
                AudioManager.FLAG_SHOW_UI);
    }

    private WindowManager.LayoutParams createLayoutParamsDoubleTapOnly() {
        // A 1x1 window: FLAG_NOT_FOCUSABLE leaves input with the app underneath, while
        // FLAG_WATCH_OUTSIDE_TOUCH still reports touches outside it to the listener.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(1, 1,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return mLayoutParams;
    }

    private WindowManager.LayoutParams createLayoutParamsDoubleTap() {
        // Width is a third of Utils.getWidth, centered at the bottom; for 1080 this gives 360 px,
        // with the height taken from R.dimen.navi_height.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                Utils.getWidth(mContext) / 3,
                (int) getResources().getDimension(R.dimen.navi_height),
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return mLayoutParams;
    }

    @Override
    public void onDestroy() {
        // Teardown order: receiver, sensors, overlay, fingerprint, then the pending sensor
        // registration, so no queued REGISTER can re-register listeners after the manager is
        // cleared.
        if (notifyEnableReceiver != null & isRegistered) {
            unregisterReceiver(notifyEnableReceiver);
            isRegistered = false;
        }
        if (isRegisteredSensor && mSensorManager != null) {
            mSensorManager.unregisterListener(BiviDoubleTapProService.this);
            // mSensorManager is nulled only on this branch, so registerSensorProximity becomes a
            // no-op afterward.
            mSensorManager = null;
            isRegisteredSensor = false;
        }
        removeViewDoubleTap();
        cancelFingerprint();
        mHandler.removeMessages(REGISTER);
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // This runtime config replaces any static service info: only window-state-changed events
        // are delivered, with generic feedback and interactive-window retrieval.
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(config);
    }

    /**
     * The last package and class that resolved as an activity; used for the double-tap home check,
     * the exception-app check and isRegistering.
     */
    private String currentPackage = "";
    private String currentActivity = "";
    private long timeStart = 0;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            if (event.getPackageName() != null
                    && event.getClassName() != null) {
                String packageName = event.getPackageName().toString();
                String className = event.getClassName().toString();
                ComponentName componentName = new ComponentName(
                        packageName,
                        className
                );

                // Only real activities update the current package, so dialogs and popups do not
                // change it; landing on one may also retry fingerprint registration on Android M
                // and later.
                if (isActivity(componentName)) {

                    currentPackage = event.getPackageName().toString();
                    currentActivity = event.getClassName().toString();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Utils.isHomeButton(mContext) && !isLock() && controller != null && !controller.isRegistered()) {
                        requestFingerprint();
                    }

                }
                // Visibility is only managed when double-tap locking or any swipe action is on.
                // The overlay is hidden over grant activities and the phone app's AlertDialog, and
                // shown for every other window.
                if (Utils.isScreenOff(mContext)
                        || (Utils.getSwipeUpFar(mContext) != 0
                        || Utils.getSwipeUp(mContext) != 0)) {
                    if (!Utils.isGrantActivity(packageName)
                            && !(packageName.equals("com.android.phone")
                            && className.equals("android.app.AlertDialog"))) {
                        mDoubleTapView.setVisibility(View.VISIBLE);
                    } else {
                        mDoubleTapView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onDone(int time, boolean doAction, boolean vibrate) {
        // A positive time schedules a fingerprint re-registration that many milliseconds later,
        // unless one is already pending; requestFingerprint later drops any duplicate.
        if (time > 0
                && mHandler != null && !mHandler.hasMessages(MSG_AUTH)) {
            mHandler.sendEmptyMessageDelayed(MSG_AUTH, time);
        }
        // Presses Home only when asked, and not on a fingerprint enrollment screen, an exception
        // app, while ScreenService is running or during an incoming call.
        if (doAction && mContext != null && !isRegistering(currentActivity) && !Utils.isExceptionApp(mContext, currentPackage) && ScreenService.getInstance() == null && !Utils.isIncomingCall(mContext)) {
            Utils.vibrate(mContext, Utils.getVibrate(mContext));
            performGlobalAction(GLOBAL_ACTION_HOME);

        }
    }

    /**
     * Plain substring match on the activity class name; an empty currentActivity never matches.
     */
    public boolean isRegistering(String activity) {
        return activity.contains("biometrics.BiometricsAuthenticationActivity") || activity.contains("fingerprint.RegisterFingerprint");
    }
}
