/*
 * Preference screen that shows and edits the app's integer setting flags kept through Utils, such
 * as screen on/off, fingerprint, vibration, home button and virtual home mode. Clicks either
 * toggle a stored flag or open system screens for accessibility, device admin or write-settings
 * permission. onResume re-reads the stored state so the checkboxes match it. Choosing virtual home
 * mode 1 without a registered finger shows a dialog that posts MSG_REGISTER to mHandler.
 * handleMessage then starts Spass finger registration, and mRegisterListener writes the final
 * mode, refreshes the list and broadcasts the settings.
 */
package vn.tb.th.doubletappro.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.AccessActivity;
import vn.tb.th.doubletappro.activity.BlacklistActivity;
import vn.tb.th.doubletappro.activity.DTPActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.service.AdminReceiver;

public class DTPFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, Callback {
    private SwitchPreference enable;
    private DTPActivity mActivity;
    private CheckBoxPreference fingerprint;
    private ListPreference virtual_home;
    private CheckBoxPreference vibration;
    private CheckBoxPreference screen_off;
    private CheckBoxPreference screen_on;
    private CheckBoxPreference home_button;
    private PreferenceScreen exception_app;

    /**
     * Request code that links the write-settings permission screen to the branch in
     * onActivityResult.
     */
    private static final int WRITE_PERMISSION_REQUEST = 5000;

    private Spass mSpass;
    private SpassFingerprint mSpassFingerprint;
    private Handler mHandler;
    /**
     * Message code posted by the registration dialog's OK button and consumed by handleMessage.
     */
    private static final int MSG_REGISTER = 1004;
    private SpassFingerprint.RegisterListener mRegisterListener = new SpassFingerprint.RegisterListener() {

        @Override
        public void onFinished() {
            // Runs when registration ends. If a finger now exists, mode 1 is stored; otherwise the
            // mode from getVirtualMode is written back. The list is then redrawn and the settings
            // broadcast sent.
            if (Utils.hasRegisteredFinger(mActivity)) {
                Utils.setInt(mActivity, "VIRTUAL_HOME2", 1);
            } else {
                Utils.setInt(mActivity, "VIRTUAL_HOME2", Utils.getVirtualMode(mActivity));
            }
            updateVirtualHome();
            Utils.sendBroadcastSettings(mActivity);

        }
    };

    /**
     * Both onAttach overloads store the host the same way, because the platform calls only one of
     * them depending on its API level. A host that is not a DTPActivity throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        mActivity = (DTPActivity) activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (DTPActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.fragment_dtp);

        // The fragment is the Handler's Callback, so MSG_REGISTER is handled by handleMessage on
        // the thread that created the handler.
        mHandler = new Handler(this);

        mSpass = new Spass();
        // An initialization failure is swallowed, so the screen still loads on devices where Spass
        // is unavailable.
        try {
            mSpass.initialize(mActivity);
        } catch (Exception e) {

        }

        // Each lookup assumes the key exists in fragment_dtp with the cast type; a missing key
        // gives null and throws at the listener call.
        enable = (SwitchPreference) findPreference("enable");
        enable.setOnPreferenceClickListener(this);

        screen_on = (CheckBoxPreference) findPreference("screen_on");
        screen_on.setOnPreferenceClickListener(this);

        screen_off = (CheckBoxPreference) findPreference("screen_off");
        screen_off.setOnPreferenceClickListener(this);

        fingerprint = (CheckBoxPreference) findPreference("fingerprint");
        fingerprint.setOnPreferenceClickListener(this);

        virtual_home = (ListPreference) findPreference("virtual_home");
        virtual_home.setOnPreferenceClickListener(this);
        virtual_home.setOnPreferenceChangeListener(this);

        vibration = (CheckBoxPreference) findPreference("vibration");
        vibration.setOnPreferenceClickListener(this);


        home_button = (CheckBoxPreference) findPreference("home_button");
        home_button.setOnPreferenceClickListener(this);

        exception_app = (PreferenceScreen) findPreference("exception_app");
        exception_app.setOnPreferenceClickListener(this);

        PreferenceCategory recommendation = (PreferenceCategory) findPreference("recommendation");
        PreferenceCategory settings = (PreferenceCategory) findPreference("settings");

        // Without fingerprint support the whole recommendation category is dropped. With it, only
        // the home button option is removed, and home_button then stays non-null but is
        // off-screen.
        if (!Utils.supportFingerprint(mActivity)) {
            getPreferenceScreen().removePreference(recommendation);
        }
        else{
            settings.removePreference(home_button);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing whether the service runs gates which options are usable, while the checked
        // states come from storage.
        enableApp(Utils.isServiceRunning(mActivity));

        // If write-settings permission is gone, a stored fingerprint flag is forced to 0 and the
        // checkbox cleared, so the two stay in step.
        if (Utils.isFingerprint(mActivity) && !Utils.canWrite(mActivity)) {
            Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
            fingerprint.setChecked(false);
        }

        if (!Utils.needFixFingerPrint(mActivity)) {
            fingerprint.setEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
        }
    }

    /**
     * value gates the enabled state of each option. The fingerprint option additionally needs
     * needFixFingerPrint to be true.
     */
    private void enableApp(boolean value) {
        screen_on.setChecked(Utils.isScreenOn(mActivity));
        screen_on.setEnabled(value);

        screen_off.setChecked(Utils.isScreenOff(mActivity));
        screen_off.setEnabled(value);

        // On products not in the supported list, screen_on relies on the proximity sensor, as the
        // click handler shows, so its summary is replaced.
        if (!Utils.deviceSupported(Build.PRODUCT)) {
            screen_on.setSummary(getString(R.string.by_covering));
        }

        enable.setChecked(value);

        fingerprint.setChecked(Utils.isFingerprint(mActivity));
        fingerprint.setEnabled(value && Utils.needFixFingerPrint(mActivity));

        vibration.setChecked(Utils.isVibration(mActivity));

        vibration.setEnabled(value);

        if (virtual_home != null)
            virtual_home.setEnabled(value);

        if(home_button!= null)
            home_button.setEnabled(value);

        if (exception_app != null)
            exception_app.setEnabled(value);

        if (value) {
            enable.setTitle(getString(R.string.disable_application));
        } else {
            enable.setTitle(getString(R.string.enable_application));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is ignored; permission is re-queried, so the flag becomes 1 only if
        // write access was actually granted.
        if (requestCode == WRITE_PERMISSION_REQUEST) {
            if (Utils.canWrite(mActivity)) {
                Utils.setInt(mActivity, "DT_FINGERPRINT", 1);
            } else {
                Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Opens accessibility settings and then AccessActivity on top of it. When the service is
        // not running, AccessActivity is posted 150 ms later on the decor view instead of started
        // at once.
        if (preference == enable) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            if (!Utils.isServiceRunning(mActivity)) {
                mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DTPFragment.this.startActivity(new Intent(mActivity, AccessActivity.class));
                    }
                }, 150);
            } else {
                startActivity(new Intent(mActivity, AccessActivity.class));
            }
            // The broadcast is sent on every click of this switch, whether or not the service
            // state changes.
            Utils.sendBroadcastSettings(mActivity);
        } else if (preference == screen_off) {
            // Without device admin the click only asks for it and leaves SCREEN_OFF unchanged;
            // the checkbox is resynced on the next resume.
            if (!Utils.isRegisterAdmin(mActivity)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                ComponentName mComponentName = new ComponentName(mActivity, AdminReceiver.class);
                if (mComponentName != null && intent != null) {
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            getResources().getString(R.string.request_lock_screen_permission));
                    startActivity(intent);
                }
            } else if (Utils.isScreenOff(mActivity)) {
                Utils.setInt(mActivity, "SCREEN_OFF", 0);
            } else {
                Utils.setInt(mActivity, "SCREEN_OFF", 1);
            }
        } else if (preference == screen_on) {
            // Supported products toggle SCREEN_ON directly. Other products need a proximity
            // sensor; otherwise a toast is shown and only the checkbox is unchecked, leaving the
            // stored flag as it was.
            if (Utils.deviceSupported(Build.PRODUCT)) {
                if (Utils.isScreenOn(mActivity)) {
                    Utils.setInt(mActivity, "SCREEN_ON", 0);
                } else {
                    Utils.setInt(mActivity, "SCREEN_ON", 1);
                }
            } else if (Utils.checkProximitySensor(mActivity)) {
                if (Utils.isScreenOn(mActivity)) {
                    Utils.setInt(mActivity, "SCREEN_ON", 0);
                } else {
                    Utils.setInt(mActivity, "SCREEN_ON", 1);
                }
            } else {
                Toast.makeText(mActivity, getString(R.string.not_support_proximity), Toast.LENGTH_LONG).show();
                screen_on.setChecked(false);
            }
        } else if (preference == fingerprint) {
            // When needFixFingerPrint is false the click changes nothing. Without write permission
            // the click only opens the system page, and onActivityResult sets the flag afterwards.
            if (Utils.needFixFingerPrint(mActivity)) {
                if (!Utils.canWrite(mActivity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    startActivityForResult(intent, WRITE_PERMISSION_REQUEST);

                } else {
                    if (Utils.isFingerprint(mActivity)) {
                        Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
                    } else {
                        Utils.setInt(mActivity, "DT_FINGERPRINT", 1);
                    }
                }
            }
        } else if (preference == vibration) {
            // Turning vibration off shows an extra notice on fingerprint-capable devices; turning
            // it on shows nothing.
            if (Utils.isVibration(mActivity)) {
                Utils.setInt(mActivity, "DT_VIBRATION2", 0);
                if (Utils.supportFingerprint(mActivity)) {
                    Toast.makeText(mActivity, getString(R.string.vibrate_notice), Toast.LENGTH_LONG).show();
                }
            } else {
                Utils.setInt(mActivity, "DT_VIBRATION2", 1);
            }
        } else if (preference == home_button) {
            if (Utils.isHomeButton(mActivity)) {
                Utils.setInt(mActivity, "HOME_BUTTON", 0);
            } else {
                Utils.setInt(mActivity, "HOME_BUTTON", 1);
            }
        } else if (preference == exception_app) {
            startActivity(new Intent(mActivity, BlacklistActivity.class));
        }
        // Every click is reported as handled, including keys that match no branch.
        return true;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. OK builds the SpassFingerprint and
     * posts MSG_REGISTER, so registration starts from the handler queue after the click callback
     * returns.
     */
    private void requestRegisterFingerprint() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.register_fingerprint_first));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                mSpassFingerprint = new SpassFingerprint(mActivity);
                mHandler.sendEmptyMessage(MSG_REGISTER);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == virtual_home) {
            // A value that is not an integer throws NumberFormatException. Values other than 0 and
            // 1 store nothing, yet returning true still lets the list accept them.
            int value = Integer.parseInt(newValue.toString());
            if (value == 0) {
                Utils.setInt(getActivity(), "VIRTUAL_HOME2", value);
                updateVirtualHome();
                Utils.sendBroadcastSettings(mActivity);
            } else if (value == 1) {

                if (!Utils.hasRegisteredFinger(mActivity)) {
                    // The mode is not saved yet; the list may already show the new entry until
                    // onFinished rewrites it through updateVirtualHome.
                    requestRegisterFingerprint();
                } else {
                    Utils.setInt(getActivity(), "VIRTUAL_HOME2", value);
                    updateVirtualHome();
                    Utils.sendBroadcastSettings(mActivity);
                }
            }
        }
        return true;
    }

    /**
     * The stored mode is used as an index into both arrays, so it must be within their bounds. For
     * example, mode 1 selects the second entry of listValues and of listEntries.
     */
    private void updateVirtualHome() {
        virtual_home.setValue(mActivity.getResources().getStringArray(R.array.listValues)[Utils
                .getVirtualMode(mActivity)]);

        virtual_home.setSummary(mActivity.getResources().getStringArray(R.array.listEntries)[Utils
                .getVirtualMode(mActivity)]);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only MSG_REGISTER does work, but any message is reported as handled.
        switch (msg.what) {
            case MSG_REGISTER:
                registerFingerprint();
                break;
        }
        return true;
    }

    private void registerFingerprint() {
        // mSpassFingerprint is set only by the dialog's OK button, so this guard skips
        // registration when no dialog has run.
        if (mSpassFingerprint != null)
            mSpassFingerprint.registerFinger(mActivity, mRegisterListener);
    }
}
