/*
 * Presents the gesture and screen settings as a preference list and writes each choice through the
 * shared Utils setters, reading it back through the matching getters to redraw values and
 * summaries. Preferences are looked up once in onCreate, then onResume pulls every stored value
 * into the widgets, so returning from another screen shows fresh state. Clicks on switches and
 * screens go to onPreferenceClick, and list changes go to onPreferenceChange. Picking action 4 for
 * touch or swipe-up may first request storage permission; currentPos remembers which gesture
 * asked, so onRequestPermissionsResult knows where to write the value.
 */
package vn.tb.th.doubletappro.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.AppActivity;
import vn.tb.th.doubletappro.activity.BlacklistActivity;
import vn.tb.th.doubletappro.activity.RequestAdminActivity;
import vn.tb.th.doubletappro.activity.SettingsActivity;
import vn.tb.th.doubletappro.activity.ShortcutsActivity;
import vn.tb.th.doubletappro.myview.ListPreferenceIcon;

import static vn.tb.th.doubletappro.common.Utils.*;

/**
 * Acts as both click and change listener for its own preferences and tells them apart by comparing
 * the reference against the fields below; it casts the host to SettingsActivity, so it must be
 * attached to that activity.
 */
public class SettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    // Request codes and the permissions checked before storage-dependent actions.
    public static final int PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Used as the request code when opening the system write-settings screen for lock screen type
     * 0.
     */
    private static final int WRITE_PERMISSION_REQUEST = 5000;
    /**
     * The permissions that needRequestPermission checks; action 4 for touch or swipe-up is gated
     * on them.
     */
    private static final String[] LIST_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private PreferenceScreen blacklist;
    private PreferenceCategory home_gestures;
    private SwitchPreference lock_screen;
    private ListPreference lock_screen_type;
    private SettingsActivity mContext;
    private SwitchPreference pocket_mode;
    private ListPreference power_icon;
    private SwitchPreference screen_on;
    private PreferenceScreen shortcut;
    private ListPreferenceIcon swipe_up;
    private ListPreferenceIcon touch;
    private PreferenceCategory turn_on_screen;
    private PreferenceScreen vibrate;
    /**
     * Records which gesture started the pending permission request: 0 for touch and 1 for
     * swipe-up, read back in onRequestPermissionsResult.
     */
    private int currentPos = 0;
    /**
     * Refilled by each needRequestPermission call, so requestPermission only asks for what was
     * missing at the last check.
     */
    private ArrayList<String> listPermissionsNeeded = new ArrayList<>();
    /**
     * Holds the seek bar position while the vibrate dialog is open; it is stored only when OK is
     * pressed.
     */
    private int vibrateValue = 0;

    /**
     * Request permission.
     */
    public void requestPermission() {
        // The fragment's runtime requestPermissions exists only from API 23, so below that no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(listPermissionsNeeded.toArray(
                    new String[listPermissionsNeeded.size()]), PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String permissions[],
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Re-checks the live permission state instead of reading grantResults; if the
            // permission is still missing, nothing is stored and the earlier gesture value stays.
            if (!needRequestPermission()) {
                switch (currentPos) {
                    case 0:
                        // Stores action 4 only now that the permission is held, then redraws the
                        // list from the stored value so value and summary match what was saved.
                        setInt(mContext, "TOUCH", 4);
                        touch.setValue(getActivity().getResources()
                                .getStringArray(R.array.listValues)[getTouch(mContext)]);
                        touch.setSummary(getActivity().getResources()
                                .getStringArray(R.array.listEntries)[getTouch(mContext)]);
                        break;
                    case 1:
                        setInt(mContext, "SWIPE_UP", 4);
                        swipe_up.setValue(getActivity().getResources()
                                .getStringArray(R.array.listValues)[getSwipeUp(mContext)]);
                        swipe_up.setSummary(getActivity().getResources()
                                .getStringArray(R.array.listEntries)[getSwipeUp(mContext)]);
                        break;
                }
            }
        }
    }

    /**
     * Collects the permissions not yet granted.
     *
     * @return true if any permission is still missing
     */
    public boolean needRequestPermission() {
        boolean needed = false;
        // Clearing first keeps entries from a previous check from piling up in the request.
        listPermissionsNeeded.clear();
        for (String permission : LIST_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(mContext, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        return !listPermissionsNeeded.isEmpty() || needed;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list view belongs to the layout PreferenceFragment supplies and may not be there,
        // hence the null check.
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference below casts its result directly, so each key must exist in this XML
        // with that exact type or onCreate fails.
        addPreferencesFromResource(R.xml.setting_fragment);

        lock_screen = (SwitchPreference) findPreference("lock_screen");
        lock_screen.setOnPreferenceClickListener(this);

        screen_on = (SwitchPreference) findPreference("screen_on");
        screen_on.setOnPreferenceClickListener(this);

        pocket_mode = (SwitchPreference) findPreference("pocket_mode");
        pocket_mode.setOnPreferenceClickListener(this);

        vibrate = (PreferenceScreen) findPreference("vibrate");
        vibrate.setOnPreferenceClickListener(this);

        shortcut = (PreferenceScreen) findPreference("shortcut");
        shortcut.setOnPreferenceClickListener(this);

        power_icon = (ListPreference) findPreference("power_icon");
        power_icon.setOnPreferenceChangeListener(this);

        lock_screen_type = (ListPreference) findPreference("lock_screen_type");
        lock_screen_type.setOnPreferenceChangeListener(this);

        turn_on_screen = (PreferenceCategory) findPreference("turn_on_screen");

        home_gestures = (PreferenceCategory) findPreference("home_gestures");

        touch = (ListPreferenceIcon) findPreference("touch");
        touch.setOnPreferenceChangeListener(this);

        swipe_up = (ListPreferenceIcon) findPreference("swipe_up");
        swipe_up.setOnPreferenceChangeListener(this);

        blacklist = (PreferenceScreen) findPreference("blacklist");
        blacklist.setOnPreferenceClickListener(this);

        // Trims gestures the device cannot use: Samsung with a navigation bar loses swipe-up,
        // another navigation-bar device loses the whole home gesture category, and a device
        // without either loses touch when no fingerprint is supported. Only the first matching
        // case runs.
        if (isSamSung() && hasNavigationBar()) {
            getPreferenceScreen().removePreference(swipe_up);
        } else if (hasNavigationBar()) {
            getPreferenceScreen().removePreference(home_gestures);
        } else if (!supportFingerprint(mContext)) {
            getPreferenceScreen().removePreference(touch);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads set mContext because different API levels call different ones;
        // this field must be set before onCreate uses it.
        mContext = (SettingsActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (SettingsActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows either pocket mode or the power icon choice, never both, and picks the screen-on
        // summary to match AOD support.
        if (supportAod(mContext)) {
            turn_on_screen.removePreference(pocket_mode);
            screen_on.setSummary(getString(R.string.screen_on_aod_sum));
        } else {
            turn_on_screen.removePreference(power_icon);
            screen_on.setSummary(getString(R.string.screen_on_sum));
        }
        // Without write-settings access, lock type 1 is forced so the list never shows type 0
        // while it cannot work.
        if(!canWrite(mContext)){
            setInt(mContext,"LOCK_SCREEN_TYPE", 1);
        }
        // Without device admin the lock switch is turned off in storage, so the switch below
        // reflects whether locking can actually happen.
        if (!isRegisterAdmin(mContext)) {
            setInt(mContext, "SCREEN_OFF", 0);
        }
        lock_screen.setChecked(isScreenOff(mContext));
        // Each stored int is used directly as an index into the paired values and entries arrays,
        // so a stored 2 shows listValuesOff[2] and listEntriesOff[2]; the arrays must stay in step
        // with the stored numbers.
        lock_screen_type.setValue(getActivity().getResources()
                .getStringArray(R.array.listValuesOff)[getLockType(mContext)]);
        lock_screen_type.setSummary(getActivity().getResources()
                .getStringArray(R.array.listEntriesOff)[getLockType(mContext)]);
        power_icon.setValue(mContext.getResources()
                .getStringArray(R.array.listColorValues)[getPowerIcon(mContext)]);
        power_icon.setSummary(mContext.getResources()
                .getStringArray(R.array.listColorEntries)[getPowerIcon(mContext)]);
        screen_on.setChecked(isScreenOn(mContext));
        pocket_mode.setChecked(isPocket(mContext));
        touch.setValue(mContext.getResources()
                .getStringArray(R.array.listValues)[getTouch(mContext)]);
        touch.setSummary(mContext.getResources()
                .getStringArray(R.array.listEntries)[getTouch(mContext)]);
        swipe_up.setValue(mContext.getResources()
                .getStringArray(R.array.listValues)[getSwipeUp(mContext)]);
        swipe_up.setSummary(mContext.getResources()
                .getStringArray(R.array.listEntries)[getSwipeUp(mContext)]);

        // Action 7 means an app was picked, so its icon is drawn from the package stored under
        // TOUCH_APP; any other action clears the second icon.
        if (getTouch(mContext) == 7) {
            touch.setIconSecond(getAppIcon(mContext, getData(mContext, "TOUCH_APP", "")));
        } else {
            touch.setIconSecond(null);
        }
        if (getSwipeUp(mContext) == 7) {
            swipe_up.setIconSecond(getAppIcon(mContext,
                    getData(mContext, "SWIPE_UP_APP", "")));
        } else {
            swipe_up.setIconSecond(null);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (p == pocket_mode) {
            // Pocket mode needs a light sensor; the stored flag is flipped between 0 and 1 only
            // when one is found, and otherwise the user gets a toast.
            if (checkLightSensor(mContext)) {
                if (isPocket(mContext)) {
                    setInt(mContext, "POCKET", 0);
                } else {
                    setInt(mContext, "POCKET", 1);
                }
            } else {
                showToast(mContext, getString(R.string.not_support_pocket_mode));
            }
        } else if (p == screen_on) {
            // Without AOD support, screen-on needs a proximity sensor. With AOD support it toggles
            // freely, but turning it on first shows the always-on notice and sends its broadcast
            // if the AOD notice flag or AOD itself is off.
            if (!supportAod(mContext)) {
                if (checkProximitySensor(mContext)) {
                    if (isScreenOn(mContext)) {
                        setInt(mContext, "SCREEN_ON", 0);
                    } else {
                        setInt(mContext, "SCREEN_ON", 1);
                    }
                } else {
                    showToast(mContext, getString(R.string.not_support_proximity));
                }
            } else {
                if (isScreenOn(mContext)) {
                    setInt(mContext, "SCREEN_ON", 0);
                } else {
                    if (!getAODNoti(mContext) || !isAodOn(mContext)) {
                        showToastLong(mContext, getString(R.string.always_on_noti));
                        sendBroadcastShowNoti(mContext);
                    }
                    setInt(mContext, "SCREEN_ON", 1);
                }
            }
        } else if (p == lock_screen) {
            // Turning lock on stores 1 at once and, if device admin is missing, opens the admin
            // request screen. onResume then resets the flag to 0 if admin was not granted.
            if (isScreenOff(mContext)) {
                setInt(mContext, "SCREEN_OFF", 0);
            } else {
                setInt(mContext, "SCREEN_OFF", 1);
                if (!isRegisterAdmin(mContext)) {
                    startActivity(new Intent(mContext, RequestAdminActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } else if (p == shortcut) {
            addShortcut();
        } else if (p == vibrate) {
            changeVibrate();
        } else if (p == blacklist) {
            startActivity(new Intent(mContext, BlacklistActivity.class));
        }
        // Returning true marks the click as handled for every preference, including ones with no
        // branch.
        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // List values are numeric strings, so "7" gives value 7; a value that is not numeric would
        // throw here.
        int value = Integer.parseInt(newValue.toString());
        if (p == power_icon) {
            setInt(mContext, "POWER_ICON", value);
            power_icon.setValue(mContext.getResources()
                    .getStringArray(R.array.listColorValues)[getPowerIcon(mContext)]);
            power_icon.setSummary(mContext.getResources()
                    .getStringArray(R.array.listColorEntries)[getPowerIcon(mContext)]);
        } else if (p == lock_screen_type) {
            // Type 0 needs write-settings access. The system screen is opened for the user to
            // grant it, but the value is stored either way, and onResume resets it to 1 if access
            // is still missing.
            if (value == 0) {
                if (!canWrite(mContext)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                    startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                }
                setInt(mContext, "LOCK_SCREEN_TYPE", value);
            } else {
                setInt(mContext, "LOCK_SCREEN_TYPE", value);
            }
            lock_screen_type.setValue(getActivity().getResources()
                    .getStringArray(R.array.listValuesOff)[getLockType(mContext)]);
            lock_screen_type.setSummary(getActivity().getResources()
                    .getStringArray(R.array.listEntriesOff)[getLockType(mContext)]);
        } else if (p == touch) {
            // Value 7 opens the app picker with from=0 to mark touch; the stored value is left to
            // that screen. Value 4 waits for permission when needed. Every other value is stored
            // and clears the chosen app and its icon.
            if (value == 7) {
                Intent intent = new Intent(mContext, AppActivity.class);
                intent.putExtra("from", 0);
                startActivity(intent);
            } else if (value == 4) {
                if (needRequestPermission()) {
                    currentPos = 0;
                    requestPermission();
                } else {
                    setInt(mContext, "TOUCH", value);
                }
            } else {
                setInt(mContext, "TOUCH", value);
                setData(mContext, "TOUCH_APP", "");
                touch.setIconSecond(null);
            }
            // The widget is redrawn from value itself, not from storage, so after a pending 7 or a
            // permission request it shows the new choice even though storage may still hold the
            // old one until onResume.
            touch.setValue(mContext.getResources()
                    .getStringArray(R.array.listValues)[value]);
            touch.setSummary(mContext.getResources()
                    .getStringArray(R.array.listEntries)[value]);
        } else if (p == swipe_up) {
            if (value == 7) {
                Intent intent = new Intent(mContext, AppActivity.class);
                // Same flow as touch, with from=1 and currentPos 1 marking swipe-up, and its own
                // SWIPE_UP and SWIPE_UP_APP keys.
                intent.putExtra("from", 1);
                startActivity(intent);
            } else if (value == 4) {
                if (needRequestPermission()) {
                    currentPos = 1;
                    requestPermission();
                } else {
                    setInt(mContext, "SWIPE_UP", value);
                }
            } else {
                setInt(mContext, "SWIPE_UP", value);
                setData(mContext, "SWIPE_UP_APP", "");
                swipe_up.setIconSecond(null);
            }
            swipe_up.setValue(mContext.getResources()
                    .getStringArray(R.array.listValues)[value]);
            swipe_up.setSummary(mContext.getResources()
                    .getStringArray(R.array.listEntries)[value]);
        }
        // Returning true lets the preference keep the new value too; this method has already set
        // it by hand.
        return true;
    }

    private void addShortcut() {
        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(),
                ShortcutsActivity.class);
        // The shortcut opens ShortcutsActivity through the main action; the launcher receives the
        // INSTALL_SHORTCUT broadcast and builds the icon from the name and drawable extras.
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.lock));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                .fromContext(getActivity().getApplicationContext(), R.drawable.lock_method_ic));
        // The duplicate extra set to false is a hint to launchers that honour it not to add a
        // second copy.
        addIntent.putExtra("duplicate", false);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getActivity().sendBroadcast(addIntent);
    }

    private void changeVibrate() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.change_vibrate_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setView(mView);
        alert.setTitle(getResources().getString(R.string.vibrate));
        final TextView vibrateText = mView.findViewById(R.id.sizeValue);
        final SeekBar seek = mView.findViewById(R.id.seekBar);
        // The dialog starts at the stored vibration length, and the seek bar range is 0 to 100,
        // shown as milliseconds.
        vibrateValue = getVibrate(mContext);
        seek.setMax(100);
        seek.setProgress(vibrateValue);
        vibrateText.setText(vibrateValue + " ms");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                vibrateValue = progress;
                vibrateText.setText(progress + " ms");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Vibrates once at the chosen length when the finger lifts, as a preview; nothing is
            // stored here.
            public void onStopTrackingTouch(SeekBar seekBar) {
                vibrate(mContext, vibrateValue);
            }
        });
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Only OK saves. Closing the dialog another way leaves the stored length
                // unchanged, though vibrateValue keeps the last position until the next open.
                setInt(mContext, "VIBRATION", vibrateValue);
            }
        });
        alert.show();
    }

    /**
     * Asks the user to confirm the always-on display mode.
     */
    public void requestAOD() {
        // Uses the support-library dialog, which cannot be cancelled by tapping outside, so one of
        // the two buttons must be pressed.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.always_on_noti));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Agreeing sets both the AOD mode and the AOD notice flag to 1.
                        setAODMode(mContext, 1);
                        setAODNoti(mContext, 1);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining unchecks the screen-on switch and stores 0 so the widget and
                        // storage agree.
                        screen_on.setChecked(false);
                        setInt(mContext, "SCREEN_ON", 0);
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }
}
