/*
 * Settings screen for the home-button double-tap feature, loaded from an XML preference resource
 * and backed by integer values that Utils stores and reads. Clicks and list changes write those
 * values, then announce them through broadcast intents (update, register, unregister). Turning the
 * feature on needs an enrolled fingerprint. If none is found, a dialog starts enrollment through
 * the Spass SDK by way of a Handler message, and the register listener decides the final stored
 * state. The vibration row opens a slider dialog, and the shortcut row asks the launcher to
 * install a home-screen shortcut.
 */
package vn.tb.th.doubletappro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.AppActivity;
import vn.tb.th.doubletappro.activity.HomeButtonActivity;
import vn.tb.th.doubletappro.activity.ShortcutsActivity;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.myview.MyListPreference;
import vn.tb.th.doubletappro.myview.MyPreferenceCategory;
import vn.tb.th.doubletappro.myview.MyPreferenceScreen;
import vn.tb.th.doubletappro.myview.MySwitchPreference;

public class HomeButtonFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, Handler.Callback {
    /**
     * Message code that handleMessage routes to registerFingerprint; only the enrollment dialog's
     * OK button sends it.
     */
    private static final int MSG_REGISTER = 1004;
    private Spass mSpass;
    /**
     * Created only when the user accepts the enrollment dialog, so it stays null until then;
     * registerFingerprint checks for this.
     */
    private SpassFingerprint mSpassFingerprint;
    /**
     * Set in onAttach, which the framework calls before onCreate, so the code in onCreate can
     * already use it.
     */
    private HomeButtonActivity mContext;
    private MySwitchPreference home_button;
    private MyListPreference swipe_up;
    private MyListPreference swipe_up_far;
    private MyPreferenceScreen shortcut;
    private MyPreferenceScreen application;
    private MyPreferenceScreen vibration;
    private Handler mHandler;
    /**
     * Holds the slider position while the vibration dialog is open; the seek listener writes it
     * and the OK button reads it.
     */
    private int vibrateValue = 0;
    private MyPreferenceCategory finger_cat;
    private PreferenceScreen divider_cat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.home_button_fragment);
        home_button = (MySwitchPreference) findPreference("home_button");
        home_button.setOnPreferenceClickListener(this);
        swipe_up = (MyListPreference) findPreference("swipe_up");
        swipe_up.setOnPreferenceChangeListener(this);
        swipe_up_far = (MyListPreference) findPreference("swipe_up_far");
        swipe_up_far.setOnPreferenceChangeListener(this);
        shortcut = (MyPreferenceScreen) findPreference("shortcut");
        shortcut.setOnPreferenceClickListener(this);
        vibration = (MyPreferenceScreen) findPreference("vibrate2");
        vibration.setOnPreferenceClickListener(this);
        application = (MyPreferenceScreen) findPreference("application");
        application.setOnPreferenceClickListener(this);
        finger_cat = (MyPreferenceCategory) findPreference("finger_cat");
        divider_cat = (PreferenceScreen) findPreference("divider_cat");
        // Without fingerprint support, the fingerprint category and its divider are taken off the
        // screen.
        if (!Utils.supportFingerprint(mContext)) {
            getPreferenceScreen().removePreference(finger_cat);
            getPreferenceScreen().removePreference(divider_cat);
        }
        // Created on the main thread, so its messages are handled on the main looper.
        mHandler = new Handler(this);
        mSpass = new Spass();
        // A failure here is swallowed so the settings screen still opens.
        try {
            mSpass.initialize(mContext);
        } catch (Exception e) {
            // Samsung Pass SDK is not available on this device
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // android.R.id.list is the list a PreferenceFragment shows its rows in; its scrollbar and
        // dividers are turned off only when it is found.
        ListView listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setVerticalScrollBarEnabled(false);
            listView.setDivider(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means the fragment can only be attached to HomeButtonActivity; any other host
        // throws ClassCastException.
        mContext = ((HomeButtonActivity) context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same cast as the Context overload, for hosts that call only this older form.
        mContext = ((HomeButtonActivity) activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are read again on each resume, so changes made while the screen was hidden are
        // shown.
        updateButtonValue();
    }

    private void updateButtonValue() {
        home_button.setChecked(Utils.isHomeButton(mContext));
        // The stored swipe setting is an index into two parallel arrays: listValues gives the
        // list's value and listEntries its shown label. For example, a stored 2 selects the third
        // item of each, so the index must fit both arrays.
        swipe_up.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getSwipeUp(mContext)]);
        swipe_up.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getSwipeUp(mContext)]);

        swipe_up_far.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getSwipeUpFar(mContext)]);
        swipe_up_far.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getSwipeUpFar(mContext)]);
    }

    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
        // newValue is the chosen listValues string; it must parse as an int, or parseInt throws
        // NumberFormatException.
        int value = Integer.parseInt(newValue.toString());
        if (p == swipe_up) {
            Utils.setInt(mContext, "SWIPE_UP", value);
            // The label comes from the value read back from storage, not from newValue directly.
            swipe_up.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getSwipeUp(mContext)]);
            swipe_up.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getSwipeUp(mContext)]);
        } else if (p == swipe_up_far) {
            Utils.setInt(mContext, "SWIPE_UP_FAR3", value);
            swipe_up_far.setValue(mContext.getResources().getStringArray(R.array.listValues)[Utils.getSwipeUpFar(mContext)]);
            swipe_up_far.setSummary(mContext.getResources().getStringArray(R.array.listEntries)[Utils.getSwipeUpFar(mContext)]);
        }
        // Sent for every change, whichever list it came from.
        mContext.sendBroadcast(new Intent("vn.tb.th.doubletapstar.update"));
        // Returning true lets the list preference accept the new value.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        if (p == home_button) {
            // The stored flag, not the switch's checked state, decides which way the click
            // toggles.
            if (Utils.isHomeButton(mContext)) {
                Utils.setInt(mContext, "HOME_BUTTON", 0);
                mContext.sendBroadcast(new Intent("vn.tb.th.doubletapstar.unregister"));
            } else {
                if (Utils.hasRegisteredFinger(mContext)) {
                    Utils.setInt(mContext, "HOME_BUTTON", 1);
                    Utils.log("hasRegisteredFinger");
                    mContext.sendBroadcast(new Intent("vn.tb.th.doubletapstar.register"));
                } else {
                    // HOME_BUTTON is not written here; the dialog's buttons or the register
                    // listener settle it later.
                    requestRegisterFingerprint();
                }
            }
        } else if (p == shortcut) {
            addShortcut();
        } else if (p == application) {
            startActivity(new Intent(mContext, AppActivity.class));
        } else if (p == vibration) {
            changeVibrate();
        }
        // Every click is reported as handled.
        return true;
    }


    private void changeVibrate() {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.change_vibrate_layout, null);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setView(mView);
        alert.setTitle(getResources().getString(R.string.vibrate));
        final TextView vibrateText = mView.findViewById(R.id.sizeValue);
        SeekBar seek = mView.findViewById(R.id.seekBar);
        // vibrateValue is shared by the seek listener and the OK button. The slider range is 0
        // to 100 ms.
        vibrateValue = Utils.getVibrate(mContext);
        seek.setMax(100);
        seek.setProgress(vibrateValue);
        vibrateText.setText(vibrateValue + " ms");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                vibrateValue = progress;
                vibrateText.setText(progress + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Plays the chosen length as a preview when the user lets go of the slider.
                Utils.vibrate(mContext, vibrateValue);
            }
        });
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Only OK saves; closing the dialog any other way keeps the stored value.
                Utils.setInt(mContext, "VIBRATION", vibrateValue);
                if (Utils.supportFingerprint(mContext) && vibrateValue == 0) {
                    Utils.showToast(mContext, getString(R.string.vibrate_noti));
                }
            }
        });
        alert.show();
    }

    private void requestRegisterFingerprint() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.notice));
        builder.setMessage(getString(R.string.register_fingerprint_first));
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                        mSpassFingerprint = new SpassFingerprint(mContext);
                        // Enrollment is started from handleMessage, on a later pass of the main
                        // looper after this click callback returns.
                        mHandler.sendEmptyMessage(MSG_REGISTER);

                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utils.setInt(mContext, "DT_FINGERPRINT", 0);
                        // Unchecks the switch so it matches HOME_BUTTON, which is never set to 1
                        // on this path.
                        home_button.setChecked(false);
                    }
                });
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Runs when enrollment ends. The enrolled-finger check is repeated because enrollment can end
     * without a finger added. Only a positive result turns the feature on and broadcasts register;
     * otherwise HOME_BUTTON is stored as 0.
     */
    private SpassFingerprint.RegisterListener mRegisterListener = new SpassFingerprint.RegisterListener() {
        @Override
        public void onFinished() {
            if (Utils.hasRegisteredFinger(mContext)) {
                Utils.setInt(mContext, "HOME_BUTTON", 1);
                mContext.sendBroadcast(new Intent("vn.tb.th.doubletapstar.register"));
            } else {
                Utils.setInt(mContext, "HOME_BUTTON", 0);
            }
        }
    };

    private void addShortcut() {
        // The explicit ShortcutsActivity intent with ACTION_MAIN is what the installed shortcut
        // will launch.
        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(),
                ShortcutsActivity.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.lock));
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
                getActivity().getApplicationContext(),
                R.drawable.lock_method_ic);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // With duplicate set to false, the launcher is asked not to add a second copy of an
        // existing shortcut.
        addIntent.putExtra("duplicate", false);
        // Uses the launcher's INSTALL_SHORTCUT broadcast rather than a direct API call.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getActivity().sendBroadcast(addIntent);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_REGISTER:
                registerFingerprint();
                break;

            default:
                break;
        }
        // Returns true for every message, including unknown codes, which do nothing.
        return true;
    }

    private void registerFingerprint() {
        // Does nothing unless the OK button has created mSpassFingerprint.
        if (mSpassFingerprint != null) {
            mSpassFingerprint.registerFinger(mContext,
                    mRegisterListener);
        }
    }

}
