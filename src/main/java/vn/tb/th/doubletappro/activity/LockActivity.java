/*
 * Short-lived screen that locks the device or turns the screen off. Lock type 0 hands the work to
 * ScreenService. Any other type locks through device admin, or opens the system prompt to add this
 * app as an admin when it is not one yet. onResume finishes the activity at once, so all work
 * happens in onCreate and no screen stays behind.
 */
package vn.tb.th.doubletappro.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import vn.tb.th.doubletappro.R;
import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.service.AdminReceiver;
import vn.tb.th.doubletappro.service.ScreenService;

public class LockActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Utils.getLockType(this)==0){
            Intent intent=new Intent(this,ScreenService.class);
            startService(intent);
        }else{
            if (Utils.isRegisterAdmin(this)) {
                Utils.lockDevice(this);
            } else {
                requestPermission();
            }
        }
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
        // This text appears on the system add-admin screen. The lock is not attempted again after
        // the user grants admin.
        mIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.request_lock_screen_permission));
        startActivity(mIntent);
    }
}
