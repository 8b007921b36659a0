/*
 * Static helpers shared across the app, holding no instance state. Most settings are integer
 * flags. getInt and setInt read and write them through a new AppPreferences object on each call,
 * and the boolean getters treat only the stored value 1 as on, falling back to a default (usually
 * 0) when a key is absent. The other helpers query system services for device traits such as
 * sensors, fingerprint hardware, the always-on display package and the home launcher. They also
 * read and write system settings, lock the screen through device admin, post or cancel one ongoing
 * notification under a fixed id, and start external activities or broadcasts, ignoring most launch
 * failures.
 */
package vn.tb.th.doubletappro.common;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.grandcentrix.tray.AppPreferences;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.AODActivity;
import vn.tb.th.doubletappro.db.AppItem;
import vn.tb.th.doubletappro.db.DataBase;
import vn.tb.th.doubletappro.service.AdminReceiver;

public class Utils {
    /**
     * Intent action sent by sendBroadcast.
     */
    public static final String ACTION_SETTINGS = "vn.tb.th.finger.actions_settings";
    /**
     * Preference key that holds the index into powers for the notification icon.
     */
    public static final String POWER_ICON = "POWER_ICON";

    /**
     * Looks up the icon of the item's package. Any failure, such as an uninstalled package, leaves
     * the result null, so callers must handle null.
     */
    public static Drawable getAppIcon(Context context, AppItem appItem) {
        Drawable drawable = null;
        try {
            String packageName = appItem.getPackageName();
            drawable = context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {

        }
        return drawable;
    }

    /**
     * Same lookup keyed by a plain package name, with null when the package can't be resolved.
     */
    public static Drawable getAppIcon(Context context, String appItem) {
        Drawable drawable = null;
        try {
            drawable = context.getPackageManager().getApplicationIcon(appItem);
        } catch (Exception e) {

        }
        return drawable;
    }

    /**
     * True only in normal ringer mode. Silent mode, vibrate mode and a missing audio service all
     * give false.
     */
    public static boolean isSoundMode(Context context) {
        AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioMngr != null && audioMngr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Scans enabled accessibility services of every feedback type and logs each id. It returns
     * true as soon as an id contains this app's package name followed by SERVICE_ID, matching the
     * package/class form of service ids.
     */
    public static boolean isServiceRunning(Context context) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            log(service.getId());
            if (service.getId().contains(context.getPackageName() + SERVICE_ID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the local DataBase for this one query and closes it in finally, so the connection is
     * released even if isItemExisted throws.
     */
    public static boolean isExceptionApp(Context context, String packageName) {
        DataBase db = new DataBase(context);
        try {
            if (db != null) {
                return db.isItemExisted(packageName);
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Pixel width from the resources' display metrics.
     */
    public static int getWidth(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Pixel height from the resources' display metrics.
     */
    public static int getHeightScreen(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Vibrates only when the DT_VIBRATION2 flag is 1, for the stored VIBRATION length, which is 25
     * ms when never set.
     */
    public static void vibrate(Context mContext) {
        if (isVibration(mContext)) {
            vibrate(mContext, getVibrate(mContext));
        }
    }

    /**
     * Vibrates for value milliseconds with no preference check, and does nothing when there is no
     * vibrator service.
     */
    public static void vibrate(Context mContext, int value) {
        Vibrator vibrator = ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE));
        if (vibrator != null) {
            vibrator.vibrate(value);
        }
    }

    /**
     * Asks the window manager service, reached by reflection through hidden platform classes,
     * whether a navigation bar is shown. Any reflection failure gives false.
     */
    public static boolean hasNavigationBar() {
        try {
            Class serviceManager = Class.forName("android.os.ServiceManager");
            Method getService = serviceManager.getMethod("getService", String.class);
            // getService is static, so the receiver passed to invoke is ignored.
            IBinder retbinder = (IBinder) getService.invoke(serviceManager, "window");
            Class wmStub = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface = wmStub.getMethod("asInterface", IBinder.class);
            // asInterface wraps the raw binder in an object whose class exposes hasNavigationBar.
            Object wm = asInterface.invoke(wmStub, retbinder);
            Method hasNavigationBar = wm.getClass().getMethod("hasNavigationBar");
            return (Boolean) hasNavigationBar.invoke(wm);
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Compares packageName with the package of the activity resolved for a HOME intent. A null
     * resolution raises an exception that is caught, so the method then returns false.
     */
    public static boolean isHomeScreen(Context context, String packageName) {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * The flag getters below read integer preferences where 1 means on. Any other value, including
     * the default 0 for a missing key, means off.
     */
    public static boolean isFirstOpen(Context context) {
        return getInt(context, FIRST_OPEN, 0) == 1;
    }

    public static boolean isEnable(Context context) {
        return getInt(context, ENABLE, 0) == 1;
    }

    public static boolean isReviewed(Context context) {
        return getInt(context, REVIEW, 0) == 1;
    }

    public static boolean isHomeButton(Context context) {
        return getInt(context, HOME_BUTTON, 0) == 1;
    }

    /**
     * This getter and the next three return the stored integer choice as it is, or 0 when never
     * set.
     */
    public static int getSwipeUp(Context context) {
        return getInt(context, SWIPE_UP, 0);
    }

    public static int getTouch(Context context) {
        return getInt(context, TOUCH, 0);
    }

    public static int getSwipeUpFar(Context context) {
        return getInt(context, SWIPE_UP_FAR3, 0);
    }

    public static int getVirtualMode(Context context) {
        return getInt(context, VIRTUAL_HOME2, 0);
    }

    public static boolean isFingerprint(Context context) {
        return getInt(context, DT_FINGERPRINT, 0) == 1;
    }

    public static boolean isVibration(Context context) {
        return getInt(context, DT_VIBRATION2, 0) == 1;
    }

    /**
     * Needs the home-button flag on and a positive SWIPE_UP2. For example, HOME_BUTTON=1 with
     * SWIPE_UP2=2 gives true, while an unset SWIPE_UP2 gives false.
     */
    public static boolean isOldVersion(Context context) {
        return isHomeButton(context) && getInt(context, SWIPE_UP2, 0) > 0;
    }

    /**
     * Vibration length in milliseconds used by vibrate(Context), with 25 when unset.
     */
    public static int getVibrate(Context context) {
        return getInt(context, VIBRATION, 25);
    }

    /**
     * Package name of the activity resolved for a HOME intent. It is an empty string when nothing
     * resolves or the lookup throws.
     */
    public static String getHomePackage(Context context) {
        String result = "";
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            result = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Every line is logged under TAG with a fixed prefix, at debug level.
     */
    public static void log(String content) {
        Log.d(TAG, "dev.user : " + content);
    }

    /**
     * Always-on display support needs both the manufacturer match and the presence of the display
     * service package.
     */
    public static boolean supportAod(Context context) {
        return isSamSung() && aodExist(context);
    }

    /**
     * Upper-casing the manufacturer first makes the contains check case-insensitive.
     */
    public static boolean isSamSung() {
        return Build.MANUFACTURER.toUpperCase().contains("SAMSUNG");
    }

    private static boolean aodExist(Context context) {

        // On API 23, any product whose name contains "hero" is excluded before the package check.
        // Such devices report no support even when the package is installed.
        if (getSdkVersion() == 23 && Build.PRODUCT.contains("hero")) {
            return false;
        }

        boolean aodExist = false;
        PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo throws when the package is absent, so reaching the next line means it
            // is installed.
            pm.getPackageInfo(Constant.AOD_PACKAGE, PackageManager.GET_ACTIVITIES);
            aodExist = true;
        } catch (Exception e) {

        }
        return aodExist;
    }


    /**
     * Starts from true and becomes false only on NameNotFoundException, which is logged. Other
     * exceptions propagate to the caller.
     */
    public static boolean kakaoExist(Context context) {
        boolean installed = true;
        try {
            context.getPackageManager().getPackageInfo(Constant.KAKAO_PACKAGE, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.toString());
            installed = false;
        }
        return installed;
    }

    public static void showToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }

    /**
     * Current local time as 24-hour hours and minutes. For example, 9:05 PM becomes "21:05".
     */
    public static String getTime() {
        SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date date = new Date();
        return mdformat.format(date);
    }

    /**
     * True when the device reports a default light sensor.
     */
    public static boolean checkLightSensor(Context context) {
        SensorManager mSensorManager;
        Sensor lightSensor;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        return !(lightSensor == null);
    }

    /**
     * True when the device reports a default proximity sensor.
     */
    public static boolean checkProximitySensor(Context context) {
        SensorManager mSensorManager;
        Sensor proximitySensor;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        return !(proximitySensor == null);
    }

    /**
     * Each read or write creates a new AppPreferences on the given context. Values are keyed by
     * the string name, so readers and writers must use the same key constant.
     */
    public static int getInt(Context context, String name, int def) {
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getInt(name, def);
    }

    /**
     * The boolean getters treat only 1 as on, so flags should be written as 0 or 1.
     */
    public static void setInt(Context context, String name, int type) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name, type);
    }

    /**
     * String counterpart of setInt, in the same preference store.
     */
    public static void setData(Context context, String name, String data) {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.put(name, data);
    }

    /**
     * Returns def when the key is missing.
     */
    public static String getData(Context context, String name, String def) {
        AppPreferences appPreferences = new AppPreferences(context);
        return appPreferences.getString(name, def);
    }

    /**
     * The screen-off feature counts as active only when both its own flag and the global ENABLE
     * flag are 1.
     */
    public static boolean isScreenOff(Context context) {
        return getInt(context, SCREEN_OFF, 0) == 1 && isEnable(context);
    }

    /**
     * Writing a system setting needs the write-settings grant (see canWrite). Any failure is
     * ignored silently.
     */
    public static void setLight(Context context, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), "button_key_light", value);
        } catch (Exception e) {

        }
    }

    /**
     * True while a call is in progress or while the phone is ringing, judged from the audio mode.
     */
    public static boolean isIncomingCall(Context context) {
        AudioManager audioMngr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioMngr.getMode() == AudioManager.MODE_IN_CALL || audioMngr.getMode() == AudioManager.MODE_RINGTONE;
    }

    /**
     * Package of the top activity of the first task returned by getRunningTasks(1), logged before
     * returning. get(0) throws when the returned list is empty.
     */
    public static String getForeground(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = mActivityManager.getRunningTasks(1).get(0).topActivity;
        String packageName = componentInfo.getPackageName();
        log("package = " + packageName);
        return packageName;
    }

    /**
     * Like isScreenOff, this requires both the POCKET flag and ENABLE.
     */
    public static boolean isPocket(Context context) {
        return getInt(context, POCKET, 0) == 1 && isEnable(context);
    }

    /**
     * Requires both the SCREEN_ON flag and ENABLE.
     */
    public static boolean isScreenOn(Context context) {
        return getInt(context, SCREEN_ON, 0) == 1 && isEnable(context);
    }

    /**
     * Writes aod_mode in system settings. A failure is logged, not thrown.
     */
    public static void setAODMode(Context context, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), "aod_mode", value);
        } catch (Exception e) {
            Log.d("dev.user", e.toString());
        }
    }

    /**
     * Writes aod_notifications in system settings. A failure is logged, not thrown.
     */
    public static void setAODNoti(Context context, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), "aod_notifications", value);
        } catch (Exception e) {
            Log.d("dev.user", e.toString());
        }
    }

    /**
     * Reads aod_mode with default 0, and only 1 counts as on. The setting is read once for the log
     * line and again for the result.
     */
    public static boolean isAodOn(Context context) {
        boolean state = false;
        try {
            log("isAodOn " + Settings.System.getInt(context.getContentResolver(), "aod_mode", 0));
            state = Settings.System.getInt(context.getContentResolver(), "aod_mode", 0) == 1;
        } catch (Exception e) {
            log(e.toString());
            return false;
        }
        return state;
    }

    /**
     * Only 1 in aod_notifications counts as on. A missing key or a read failure gives false.
     */
    public static boolean getAODNoti(Context context) {
        try {
            return Settings.System.getInt(context.getContentResolver(), "aod_notifications", 0) == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Index into powers for the notification icon. The default 4 selects the fifth entry,
     * white_ic, and any stored value must stay within 0..7 for showNotification's lookup.
     */
    public static int getPowerIcon(Context context) {
        return getInt(context, POWER_ICON, 4);
    }

    /**
     * Stored lock-screen type, 1 when never set.
     */
    public static int getLockType(Context context) {
        return getInt(context, LOCK_SCREEN_TYPE, 1);
    }

    /**
     * Before API 23, overlay permission is granted at install time, so true is returned without
     * checking.
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(context) : true;
    }

    /**
     * True on API 23 and above when the activity name is non-empty and contains the
     * package-installer package string.
     */
    public static boolean isGrantActivity(String activityName) {
        return getSdkVersion() >= Build.VERSION_CODES.M && !TextUtils.isEmpty(activityName) && activityName.contains("com.google.android.packageinstaller");
    }

    public static boolean isPremium(Context context) {
        return getInt(context, PREMIUM_VERSION, 0) == 1;
    }

    /**
     * Checks whether this app's AdminReceiver is an active device admin. A null context or a
     * missing policy service gives false.
     */
    public static boolean isRegisterAdmin(Context context) {
        if (context != null) {
            DevicePolicyManager mDevicePolicyManager = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
            if (mDevicePolicyManager != null) {
                ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
                if (mComponentName != null) {
                    return mDevicePolicyManager.isAdminActive(mComponentName);
                }

            }
        }
        return false;
    }

    /**
     * lockNow works only while this app is an active device admin (see isRegisterAdmin). Otherwise
     * the platform throws SecurityException. The component name built here is not passed to the
     * call.
     */
    public static void lockDevice(Context context) {
        if (context != null) {
            DevicePolicyManager mDevicePolicyManager = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
            if (mDevicePolicyManager != null) {
                ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
                if (mComponentName != null) {
                    mDevicePolicyManager.lockNow();
                }
            }
        }
    }

    /**
     * Deactivates this app as device admin, which must happen before uninstalling because an
     * active admin app cannot be uninstalled.
     */
    private static void removeAdmin(Context context) {
        if (context != null) {
            DevicePolicyManager mDevicePolicyManager = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE));
            ComponentName mComponentName = new ComponentName(context, AdminReceiver.class);
            if (mDevicePolicyManager.isAdminActive(mComponentName)) {
                mDevicePolicyManager.removeActiveAdmin(mComponentName);
            }
        }
    }

    /**
     * True on API 23 and above only when fingerprint hardware is detected and the manufacturer
     * check passes. Earlier versions return false without touching the service.
     */
    public static boolean supportFingerprint(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            return mFingerprintManager != null && mFingerprintManager.isHardwareDetected() && isSamSung();
        }
        return false;
    }

    /**
     * A fingerprint device with at least one enrolled finger.
     */
    public static boolean hasRegisteredFinger(Context context) {
        // The second service lookup runs only after supportFingerprint succeeded, so the manager
        // is known to be non-null there.
        return supportFingerprint(context)
                && ((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE)).hasEnrolledFingerprints();
    }

    /**
     * Locking through device admin makes a fingerprint device ask for the PIN; there the screen-off
     * overlay lock is offered instead.
     */
    public static boolean needFixFingerPrint(Context context) {
        return supportFingerprint(context);
    }

    /**
     * Products with an always-on display, where a notification stands in for the wave to wake.
     */
    public static boolean deviceSupported(String product) {
        // Uses a prefix match, so any product starting with "dream" matches. A null or unlisted
        // product gives false.
        if (product != null) {
            for (String aodProduct : AOD_PRODUCTS) {
                if (product.startsWith(aodProduct)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes the admin grant first, then opens the system uninstall prompt for this app. A
     * missing handler is ignored.
     */
    public static void uninstall(Context context) {
        removeAdmin(context);
        try {
            String strPackageName = "package:" + context.getApplicationContext().getPackageName();
            Uri packageUri = Uri.parse(strPackageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            // NEW_TASK lets a non-activity context start the prompt.
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstallIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Opens this app's store page through a market URI. If no app handles it, nothing happens.
     */
    public static void launchMarket(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Same as launchMarket, but for a fixed package id.
     */
    public static void launchMarketFinger(Context context) {
        Uri uri = Uri.parse("market://details?id=vn.tb.th.finger");
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * No NEW_TASK flag is added here, so starting from a non-activity context throws, and that
     * exception is caught silently.
     */
    public static void launchPrivacy(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.privacy.example/double-tap.html")));
        } catch (Exception e) {

        }
    }

    /**
     * Same pattern as launchPrivacy, except that the failure is logged.
     */
    public static void launchMoreApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://search?q=pub:" + "Example Apps")));
        } catch (Exception e) {
            log("Error : " + e.toString());
        }
    }

    /**
     * @return the platform's API level
     */
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to email handlers. The support address is
     * prefilled and the app name is used as subject.
     */
    public static void sendEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (Exception ex) {

        }
    }

    /**
     * Shares the app name plus a store link as plain text through a chooser, with the application
     * label as subject. Any failure is ignored.
     */
    public static void shareApp(Context context) {
        try {
            int stringId = context.getApplicationInfo().labelRes;
            String packageName = context.getPackageName();
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(stringId));
            String mPlayStoreLink = "https://play.google.com/store/apps/details?id=" + packageName;
            String appName = context.getString(R.string.app_name);
            sendIntent.putExtra(Intent.EXTRA_TEXT, appName + " " + mPlayStoreLink);
            context.startActivity(Intent.createChooser(sendIntent, "Share link : "));
        } catch (Exception e) {

        }
    }

    /**
     * Broadcasts ACTION_SHOW_NOTIFICATION with no target component, so any receiver registered for
     * that action gets it.
     */
    public static void sendBroadcastShowNoti(Context context) {
        Intent intent = new Intent(Constant.ACTION_SHOW_NOTIFICATION);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Broadcasts ACTION_SETTINGS, ignoring failures.
     */
    public static void sendBroadcast(Context context) {
        Intent intent = new Intent(ACTION_SETTINGS);
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Broadcasts SETTINGS_ACTION. Unlike the two methods above, it lets exceptions propagate.
     */
    public static void sendBroadcastSettings(Context context) {
        context.sendBroadcast(new Intent(SETTINGS_ACTION));
    }

    /**
     * Posts an ongoing, max-priority notification under NOTIFICATION_ID that opens AODActivity
     * when tapped. Because the id is fixed, each call replaces the earlier notification, and
     * cancelNotification removes it.
     */
    public static void showNotification(Context context) {
        Intent intent = new Intent(context, AODActivity.class);
        // Request code 0 and flags 0, so repeated calls with the same intent get the same
        // PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        // The small icon is powers[getPowerIcon(context)], so the stored index must lie in 0..7.
        // setOngoing keeps the user from swiping the notification away.
        notification.setContentTitle("").setSmallIcon(powers[getPowerIcon(context)]).setContentIntent(pIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOngoing(true)
                .setAutoCancel(false).build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification.build());
    }

    /**
     * Before API 23, writing system settings needs only the manifest permission, so this returns
     * true. From API 23 the user must grant the permission.
     */
    public static boolean canWrite(Context context) {
        return android.os.Build.VERSION.SDK_INT < 23
                || (Build.VERSION.SDK_INT >= 23 && android.provider.Settings.System.canWrite(context));
    }



    /**
     * Removes the notification posted by showNotification, matched through the shared id.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private static final String TAG = "BIVI_DT";
    private static boolean debug = true;
    /**
     * Shared by showNotification and cancelNotification so both address the same notification.
     */
    private static final int NOTIFICATION_ID = 111;

    /**
     * Keys for the preference store used by getInt and setInt. Changing a key's string leaves
     * values saved under the old string unread.
     */
    public static final String SWIPE_UP = "SWIPE_UP";
    public static final String REVIEW = "REVIEW";
    public static final String FIRST_OPEN = "FIRST_OPEN";
    public static final String PREMIUM_VERSION = "PREMIUM_VERSION";
    public static final String VIBRATION = "VIBRATION";
    public static final String LOCK_SCREEN_TYPE = "LOCK_SCREEN_TYPE";
    public static final String TOUCH = "TOUCH";
    public static final String ENABLE = "ENABLE";
    /**
     * Suffix appended to the package name in isServiceRunning to recognise this app's
     * accessibility service id.
     */
    public static final String SERVICE_ID = "/.service.DoubleTapService";
    public static final String HOME_BUTTON = "HOME_BUTTON";
    public static final String SWIPE_UP2 = "SWIPE_UP2";
    public static final String SWIPE_UP_FAR3 = "SWIPE_UP_FAR3";
    public static final String VIRTUAL_HOME2 = "VIRTUAL_HOME2";
    public static final String DT_FINGERPRINT = "DT_FINGERPRINT";
    public static final String DT_VIBRATION2 = "DT_VIBRATION2";
    public static final String SETTINGS_ACTION = "vn.tb.doubletappro.settings.action";
    /**
     * Prefixes checked by deviceSupported.
     */
    private static final String[] AOD_PRODUCTS = {"hero", "dream", "great", "star"};
    public static final String SWIPE_UP_APP = "SWIPE_UP_APP";
    public static final String SCREEN_OFF = "SCREEN_OFF";
    public static final String SCREEN_ON = "SCREEN_ON";
    public static final String TOUCH_APP = "TOUCH_APP";
    public static final String POCKET = "POCKET";
    public static final String REQUEST_FINGER = "vn.tb.th.finger.action_requestfinger";
    /**
     * Notification icon choices, indexed by the POWER_ICON preference. There are eight entries, so
     * the valid indices are 0..7.
     */
    public static final int[] powers = {R.drawable.red_ic, R.drawable.grey_ic, R.drawable.blue_ic, R.drawable.green_ic, R.drawable.white_ic, R.drawable.orange_ic, R.drawable.purple_ic, R.drawable.yellow_ic};
}
