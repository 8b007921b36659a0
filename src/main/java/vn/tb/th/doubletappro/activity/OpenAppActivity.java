/*
 * Short-lived launcher for gesture actions. The SET_APP extra picks the action: 0 opens the
 * package stored under TOUCH_APP, 1 opens the one under SWIPE_UP_APP, and 2 opens
 * ScreenCaptureActivity. onResume finishes the activity at once.
 */
package vn.tb.th.doubletappro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import vn.tb.th.doubletappro.common.Utils;
import vn.tb.th.doubletappro.screenshot.ScreenCaptureActivity;

public class OpenAppActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       if(getIntent()!=null){
           // A missing extra reads as 0, the TOUCH_APP path. Values other than 0, 1 and 2 do
           // nothing.
           int open=getIntent().getIntExtra("SET_APP",0);
           String packageName;
           if(open==0){
               packageName=Utils.getData(this,"TOUCH_APP","");
                // If the lookup or launch throws, the error is dropped and nothing opens. The
                // activity still closes in onResume.
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                } catch (Exception e) {}
           }else  if(open==1){
               packageName=Utils.getData(this,"SWIPE_UP_APP","");
               try {
                   Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                   startActivity(launchIntent);
               } catch (Exception e) {}
           }else if(open==2){
               startActivity(new Intent(this, ScreenCaptureActivity.class));
           }
       }
    }
    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
