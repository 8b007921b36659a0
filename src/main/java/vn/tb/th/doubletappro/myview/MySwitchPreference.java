package vn.tb.th.doubletappro.myview;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A SwitchPreference whose icon gets even padding on all four sides, as MyPreferenceScreen does.
 */
public class MySwitchPreference extends SwitchPreference {
    public MySwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        MyPreferenceScreen.padIcon(getContext(), view);
    }
}
