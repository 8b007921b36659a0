/*
 * Builds its screen in code as one full-window text view, with no layout file.
 */
package vn.tb.th.doubletappro.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import vn.tb.th.doubletappro.R;

/**
 * The guide shown over the accessibility settings: what to switch on. A tap closes it.
 */
public class AccessActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView guide = new TextView(this);
        // The text joins two strings as "<request text>: <app name>", naming the service to switch
        // on.
        guide.setText(getString(R.string.request_accessibility) + ": " + getString(R.string.app_name));
        guide.setTextColor(Color.WHITE);
        guide.setTextSize(20);
        guide.setGravity(Gravity.CENTER);
        // ARGB with alpha 0xCC, about 80% opaque black, so the settings behind stay faintly
        // visible.
        guide.setBackgroundColor(0xCC000000);
        guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The text view is the whole content view, so a tap anywhere on the window reaches the
        // listener and closes it.
        setContentView(guide);
    }
}
