/*
 * Shows the about screen as a preference list inflated from an XML resource, fills in the version
 * summary and reacts to taps on the support and privacy entries. The host, cast to AboutActivity
 * in onAttach, is kept in mContext and is used both to build the support dialog and to open the
 * privacy page.
 */
package vn.tb.th.doubletappro.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.activity.AboutActivity;
import vn.tb.th.doubletappro.common.Utils;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private PreferenceScreen support;
    private PreferenceScreen privacy;
    private PreferenceScreen version;
    private PreferenceScreen feedback;
    private AboutActivity mContext;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_fragment);
        support = (PreferenceScreen) findPreference("support");
        support.setOnPreferenceClickListener(this);
        privacy = (PreferenceScreen) findPreference("privacy");
        privacy.setOnPreferenceClickListener(this);
        version = (PreferenceScreen) findPreference("version");
        // The version shown is this fixed literal, not a value read from the installed package.
        version.setSummary("1.5.9");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dialog with the support layout and a single OK button. setCancelable(false) stops back
     * presses and outside taps from closing it, so OK is its only exit.
     */
    private void showSupport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = mContext.getLayoutInflater();
        builder.setTitle(getString(R.string.support));
        builder.setCancelable(false);
        builder.setView(inflater.inflate(R.layout.support, null))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Both onAttach overloads store the host, since newer platforms call this one and older ones
     * call the Activity one. A host that is not an AboutActivity throws ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (AboutActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = (AboutActivity) activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mContext != null) {
            if (preference == support) {
                showSupport();
            } else if (preference == privacy) {
                Utils.launchPrivacy(mContext);
            }
        }
        // Returning true reports every click as handled, including clicks on entries with no
        // branch above.
        return true;
    }
}
