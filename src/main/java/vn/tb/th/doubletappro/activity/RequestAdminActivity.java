/*
 * Opens the system prompt that asks the user to make this app a device admin, naming AdminReceiver
 * as the admin component and showing the app's explanation text. It finishes in onResume, so it
 * only forwards to the prompt and does not wait for the user's answer.
 */
package vn.tb.th.doubletappro.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.service.AdminReceiver;

public class RequestAdminActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            requestPermission();

    }
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
    private void requestPermission() {
        Intent mIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName mComponentName = new ComponentName(this, AdminReceiver.class);
        if (mComponentName == null || mIntent == null) {
            return;
        }
        mIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
        mIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.request_lock_screen_permission));
        startActivity(mIntent);

    }
}
