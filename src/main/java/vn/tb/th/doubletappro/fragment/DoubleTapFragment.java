/*
 * Main settings screen: a preference list that switches a feature on and off through the integer
 * preference "ENABLE" (1 on, 0 off), and also opens the settings activity, the store listing and
 * uninstall. Both the toggle and onResume check whether the app's accessibility service is
 * running. Turning the feature on without the service shows a dialog that leads to the system
 * accessibility settings, and while the service is off onResume forces "ENABLE" back to 0 and
 * greys out the settings entry. Utils.sendBroadcast is called after the toggle changes the state.
 */
package vn.tb.th.doubletappro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.DoubleTapActivity;
import vn.tb.th.doubletappro.activity.SettingsActivity;
import vn.tb.th.doubletappro.common.Utils;

public class DoubleTapFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    PreferenceScreen enable;
    PreferenceScreen buy_pro;
    PreferenceScreen settings;
    PreferenceScreen review;
    PreferenceScreen uninstall;
    PreferenceScreen fingerprint;
    /**
     * Host activity, set in onAttach; every Utils call and dialog here uses it as the context.
     */
    DoubleTapActivity mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.double_tap_fragment);

        enable = (PreferenceScreen) findPreference("enable");
        enable.setOnPreferenceClickListener(this);
        settings = (PreferenceScreen) findPreference("settings");
        settings.setOnPreferenceClickListener(this);
        buy_pro = (PreferenceScreen) findPreference("buy_pro");
        buy_pro.setOnPreferenceClickListener(this);
        review = (PreferenceScreen) findPreference("review");
        review.setOnPreferenceClickListener(this);
        uninstall = (PreferenceScreen) findPreference("uninstall");
        uninstall.setOnPreferenceClickListener(this);
        fingerprint = (PreferenceScreen) findPreference("fingerprint");
        fingerprint.setOnPreferenceClickListener(this);
        // The listeners are attached first, then these two entries are taken off the screen, so
        // they are not displayed.
        getPreferenceScreen().removePreference(buy_pro);
        getPreferenceScreen().removePreference(fingerprint);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (DoubleTapActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (DoubleTapActivity) activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mContext == null) {
            getActivity().finish();
        }
        if (preference == settings) {
            mContext.startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (preference == enable) {
            // The entry's title and icon describe what the next tap will do. While the feature is
            // on it reads as disable, and a tap turns it off and broadcasts.
            if (Utils.isEnable(mContext)) {
                enable.setTitle(getString(R.string.enable));
                enable.setSummary(getString(R.string.enable_sum));
                Utils.setInt(mContext, "ENABLE", 0);
                enable.setIcon(getResources().getDrawable(R.drawable.ic_enable));
                Utils.sendBroadcast(mContext);
            } else {
                // Turning on writes 1 before the service check. If the service is not running, no
                // broadcast is sent and the dialog asks the user to enable the service.
                Utils.setInt(mContext, "ENABLE", 1);
                enable.setTitle(getString(R.string.disable));
                enable.setSummary(getString(R.string.disable_sum));
                enable.setIcon(getResources().getDrawable(R.drawable.ic_disable));
                if (!Utils.isServiceRunning(getActivity())) {
                    showRequestAccessibility();
                } else {
                    Utils.sendBroadcast(mContext);
                }
            }

        } else if (preference == review) {
            Utils.launchMarket(mContext);
        } else if (preference == uninstall) {
            Utils.uninstall(mContext);
        } else if (preference == fingerprint) {
            Utils.launchMarketFinger(mContext);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContext == null) {
            getActivity().finish();
        }
        // This runs on every return to the screen, including coming back from the accessibility
        // settings opened by the dialog. If the service is still off, ENABLE is reset to 0 and the
        // settings entry is disabled.
        if (!Utils.isServiceRunning(getActivity())) {
            Utils.setInt(mContext, "ENABLE", 0);
            settings.setEnabled(false);
        } else {
            settings.setEnabled(true);
        }

        // Title, summary and icon are redrawn from the stored flag, so they match any change made
        // by the check above.
        if (!Utils.isEnable(mContext)) {
            enable.setTitle(getString(R.string.enable));
            enable.setSummary(getString(R.string.enable_sum));
            enable.setIcon(getResources().getDrawable(R.drawable.ic_enable));
        } else {
            enable.setTitle(getString(R.string.disable));
            enable.setSummary(getString(R.string.disable_sum));
            enable.setIcon(getResources().getDrawable(R.drawable.ic_disable));
        }
    }

    public void showRequestAccessibility() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.activate));
        builder.setMessage(getString(R.string.activate_sum));
        builder.setCancelable(false);
        // OK opens the system accessibility settings and leaves ENABLE at 1; onResume later resets
        // it to 0 if the service was not turned on.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                dialog.dismiss();
                Toast.makeText(mContext,
                        getString(R.string.request_accessibility), Toast.LENGTH_LONG).show();
            }
        });
        // Cancel undoes the toggle: it writes 0 and restores the enable title, summary and icon.
        // No broadcast follows, since none was sent for the attempt.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                enable.setTitle(getString(R.string.enable));
                enable.setSummary(getString(R.string.enable_sum));
                Utils.setInt(mContext, "ENABLE", 0);
                enable.setIcon(getResources().getDrawable(R.drawable.ic_enable));
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
